/*
 * Holds one scraped item: the image or thumbnail URL, the page it came from, its kind, and for
 * videos the id used to build a view intent. Equality and hashing use only the resource URL, so
 * hash sets treat items with the same URL as duplicates.
 */
package pl.alteno.data;

import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

public class Record implements Serializable {
    public static enum Type {
        IMG,
        GIF,
        YOUTUBE
    }

    private static final long serialVersionUID = -2431838542780301961L;

    String mResourceUrl;
    String mPageUrl;
    Type mType;

    Object mActionData;

    public Record() {

    }

    Record(String resourceUrl, String pageUrl, Object actionData, Type type) {
        mPageUrl = pageUrl;
        mResourceUrl = resourceUrl;
        mType = type;
        mActionData = actionData;
    }

    Record(String resourceUrl,  String pageUrl) {
        mPageUrl = pageUrl;
        mResourceUrl = resourceUrl;
        // The kind comes from the suffix: "a/b.gif" is GIF and anything else is IMG.
        mType = resourceUrl.endsWith("gif") ? Type.GIF : Type.IMG;
    }

    public String getResourceUrl() {
        return mResourceUrl;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    /**
     * Only YOUTUBE records produce an intent. Alternative 0 uses the YouTube app scheme and 1 a
     * web watch URL. Any other value or type returns null.
     */
    public Intent getActionIntent(int alternative) {
        Intent result = null;
        switch( mType ) {
            case YOUTUBE:
                switch(alternative) {
                    case 0 : {
                        result = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube:" + mActionData));
                        result.putExtra("VIDEO_ID", "" + mActionData);
                        return result;
                    }

                    case 1: {
                        result = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=" + mActionData));
                        return result;
                    }
                }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Requires a non-null mResourceUrl, which the no-argument constructor leaves unset.
        return mResourceUrl.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if( o instanceof Record ) {
            Record other = (Record)o;
            return mResourceUrl.equals( other.getResourceUrl() );
        }
        // Objects that are not Records fall back to identity comparison, which is false here.
        return super.equals(o);
    }

    public String getTypeExtension() {
        String[] segments = mResourceUrl.split("\\.");
        if (segments.length > 1)
            return segments[segments.length - 1];
        else
            return "jpg";
    }

    public Type getType() {
        return mType;
    }
}
