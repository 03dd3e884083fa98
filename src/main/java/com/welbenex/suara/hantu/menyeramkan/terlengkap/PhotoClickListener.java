package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/** Receives a click on a photo of a gallery grid. */
public interface PhotoClickListener
{
    /**
     * position is the index of the clicked cell in the grid.
     */
    void openPhotoDetail(int position);
}
