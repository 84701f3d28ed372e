/*
 * Boots the app through Host against local servers, expands every resource group, then prints the
 * tab strip, the top-bar text and each group and child row as flattened text, and finally renders
 * the window into a PNG. The test asserts nothing; texts walks each row view recursively to turn
 * it into one line.
 */
package uc.ucdl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does, with Robolectric as the host: mvn -q test -Dtest=Launcher
 * Prints what the main screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Host.prepareDevice();
        System.out.println("stand-in servers at " + Host.server.baseUrl());
        MainActivity main = Host.launch();
        final ExpandableListView list = (ExpandableListView) main.findViewById(R.id.resources_list);
        // Waits for an adapter with more than one group, so the synced catalogs are in place
        // before groups are expanded and counted.
        Host.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 1);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        // Lets the expanded groups be laid out before rows and the screenshot are read.
        Host.waitForFrames();

        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // The selected tab is printed in brackets: tabs A and B with B selected print as "A
            // [B] ".
            labels.append(tab.isSelected() ? "[" + tab.getText() + "] " : tab.getText() + " ");
        }
        System.out.println("tabs: " + labels);
        System.out.println("top bar: " + ((TextView) main.findViewById(R.id.top_bar_msg)).getText());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each row view is built fresh, with no view to reuse, and flattened by texts;
            // children are indented deeper than their group.
            System.out.println("  " + texts(adapter.getGroupView(g, true, null, list)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                System.out.println("      " + texts(adapter.getChildView(g, c, false, null, list)));
            }
        }

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already have been
        // measured by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Flattens a view to one line. A visible TextView gives its text and a hidden one gives an
     * empty string. A ViewGroup joins the trimmed, non-blank texts of its children with " | ", so
     * a row holding "A", a hidden label and "B" yields "A | B". Any other view yields an empty
     * string. Only a TextView's own visibility is checked; a ViewGroup is walked whatever its
     * visibility.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (t.trim().length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t.trim());
                }
            }
        }
        return sb.toString();
    }
}
