/*
 * Adds nothing to the support library FileProvider, so it inherits all of its behaviour unchanged.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
