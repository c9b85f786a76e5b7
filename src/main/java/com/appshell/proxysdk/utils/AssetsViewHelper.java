package com.appshell.proxysdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads views and images from the app's assets. Android's inflater only reads compiled XML, so this
 * builds plain XML layouts itself: each element names a class of android.widget, with the
 * attributes tag, text, gravity ("center"), orientation ("vertical"), visibility ("gone"), and
 * width and height in dp or "match_parent" (wrap_content when absent).
 */
public class AssetsViewHelper {
    private final Context context;

    private AssetsViewHelper(Context context) {
        this.context = context;
    }

    public static AssetsViewHelper with(Context context) {
        return new AssetsViewHelper(context);
    }

    /**
     * Returns the root of the layout, or null when the file cannot be read.
     */
    public View getAssetsLayout(String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            return buildView(parser);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private View buildView(XmlPullParser parser) throws Exception {
        View view = (View) Class.forName("android.widget." + parser.getName())
                .getConstructor(Context.class).newInstance(context);
        view.setTag(parser.getAttributeValue(null, "tag"));
        if ("gone".equals(parser.getAttributeValue(null, "visibility"))) {
            view.setVisibility(View.GONE);
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(parser.getAttributeValue(null, "text"));
            if ("center".equals(parser.getAttributeValue(null, "gravity"))) {
                ((TextView) view).setGravity(Gravity.CENTER);
            }
        }
        if (view instanceof LinearLayout && "vertical".equals(parser.getAttributeValue(null, "orientation"))) {
            ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        }
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            int childWidth = size(parser.getAttributeValue(null, "width"));
            int childHeight = size(parser.getAttributeValue(null, "height"));
            ((ViewGroup) view).addView(buildView(parser), childWidth, childHeight);
        }
        return view;
    }

    private int size(String value) {
        if (value == null) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (value.equals("match_parent")) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return Math.round(Integer.parseInt(value) * context.getResources().getDisplayMetrics().density);
    }

    public View getViewByTag(View root, String tag) {
        return root.findViewWithTag(tag);
    }

    /**
     * Returns null when the image cannot be read.
     */
    public Bitmap getImageFromAssetsFile(String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
