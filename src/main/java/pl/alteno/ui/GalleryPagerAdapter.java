/*
 * Supplies the gallery pager with one ImageSlideFragment per record, passing the record in the
 * fragment's arguments, and resets the zoom of a page once the user leaves it.
 */
package pl.alteno.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import pl.alteno.data.Record;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
    private ImageSlideFragment mCurrentFragment;
    Record[] mImages = {};

    public GalleryPagerAdapter(FragmentManager fm, Record[] images) {
        super(fm);
        mImages = images;
    }

    public GalleryPagerAdapter(FragmentManager fm) {
        this(fm, new Record[]{});
    }

    /**
     * The count and the pages follow the new array only after the pager is notified or given the
     * adapter again.
     */
    public void setImages(Record[] images) {
        mImages = images;
    }

    @Override
    public Fragment getItem(int position) {
        ImageSlideFragment fragment = new ImageSlideFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ImageSlideFragment.RECORD, mImages[position]);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return mImages.length;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this repeatedly, so zoom is reset only when a different fragment becomes
        // primary; the cast holds because getItem creates nothing else.
        if (mCurrentFragment != null && object != mCurrentFragment) {
            mCurrentFragment.resetZoom();
        }
        mCurrentFragment = (ImageSlideFragment) object;
        super.setPrimaryItem(container, position, object);
    }
}
