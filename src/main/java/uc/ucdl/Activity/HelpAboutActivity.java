/*
 * Shows a two-tab screen, usage help and about, with each tab's view made by createTabContent
 * because the activity is its own content factory. onCreate also swaps the tab layout's menu bar
 * for a bottom bar whose tvText3 closes the screen. It opens on the about tab when the SHOWABOUT
 * extra is true.
 */
package uc.ucdl.Activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uc.ucdl.R;
import uc.ucdl.UcControls.TabControl.UcTabActivity;
import uc.ucdl.UcControls.TabControl.UcTabHost;

public class HelpAboutActivity extends UcTabActivity implements UcTabHost.TabContentFactory {
    private final static String TAB_TAG_HELP = "使用说明";
    private final static String TAB_TAG_ABOUT = "关于";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int heigh = (int) getResources().getDimension(R.dimen.TitleBar_Height);
        setCustomTitle(R.layout.app_title_bar, ViewGroup.LayoutParams.MATCH_PARENT, heigh);
        super.onCreate(savedInstanceState);

        UcTabHost tabHost = getTabHost();
        tabHost.setSlipSupport(true);

        tabHost.addTab(tabHost.newTabSpec(TAB_TAG_HELP).setIndicator(TAB_TAG_HELP).setContent(this));

        tabHost.addTab(tabHost.newTabSpec(TAB_TAG_ABOUT).setIndicator(TAB_TAG_ABOUT).setContent(this));

         View bottomBar = getLayoutInflater().inflate(R.layout.bottom_bar,null);
         bottomBar.setId(R.id.menu_bar);
         RelativeLayout rl = (RelativeLayout)findViewById(R.id.ucdl_tab_layout);
         // hide the original menu bar and replace it with the bottom bar
         View child = findViewById(R.id.menu_bar);
         child.setVisibility(View.GONE);
         // Clearing the old id leaves the added bottom bar, which took menu_bar above, as the only
         // view with that id.
         child.setId(0);
         rl.addView(bottomBar);
         // Inflated with a null parent, bottomBar has no layout params until addView gives it the
         // RelativeLayout's defaults, so this read and cast must follow addView.
         RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)bottomBar.getLayoutParams();
         rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
         findViewById(R.id.tvText1).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvText3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HelpAboutActivity.this.finish();
            }
        });

        boolean showAbout = getIntent().getBooleanExtra("SHOWABOUT", false);
        if (showAbout) {
            tabHost.setCurrentTabByTag(TAB_TAG_ABOUT);
        }
    }

    @Override
    public View createTabContent(String tag) {
        View view = LayoutInflater.from(this).inflate(R.layout.help_about_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.main_content);
        // Tags are compared ignoring case, and any tag other than the help tag gets the about
        // text.
        if (tag.equalsIgnoreCase(TAB_TAG_HELP)) {
            // The help string resource is parsed as HTML, so its tags become text styling.
            String helpInfo = getString(R.string.help_usage);
            tv.setText(Html.fromHtml(helpInfo));
        } else {
            String verInfo = "UCDL V1.4.0.5 Android pf145 b999 (CN) (Build 2012040614)";
            StringBuilder str = new StringBuilder();
            str.append("<h1>UC迅雷</h1><p>版本信息:").append(verInfo).append("</p>")
                    .append(getString(R.string.help_about));
            tv.setText(Html.fromHtml(str.toString()));
        }

        return view;
    }

}
