/*
 * Shows a six-page image tutorial and, when the app may not draw over other apps, prompts the user
 * to grant that permission. onCreate sets up the ViewPager with an inner adapter. If
 * checkOverlayOnly reports no overlay permission, it shows a dialog whose OK button calls
 * checkOverlaySettings, which opens the system overlay settings page for this package. If no
 * activity handles that settings intent, a second dialog reports the error. Click handlers close
 * the screen or open Settings2Activity.
 */
package com.telrelor.lockscreen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TutorialAdsActivity extends AppCompatActivity {

    private ImagePagerAdapter imagePagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_ads);


        imagePagerAdapter = new ImagePagerAdapter(this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(imagePagerAdapter);
        // The prompt appears only when the overlay permission is missing, and the check runs again
        // on every creation of the activity.
        if (!checkOverlayOnly()) {
            AlertDialog.Builder restartDialog = new AlertDialog.Builder(this, R.style.DialogTheme);
            restartDialog.setTitle(getString(R.string.app_name));
            restartDialog.setMessage(getString(R.string.change_overlay));
            // OK launches the settings screen first and then dismisses the dialog.
            restartDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkOverlaySettings();
                    dialog.dismiss();
                }
            });
            restartDialog.show();
        }
    }



    public void backClick (View view) {

        finish();

    }// end backClick()

    /**
     * Returns the result of Settings.canDrawOverlays, a call that needs API 23 or newer.
     */
    public boolean checkOverlayOnly()
    {
        boolean canDraw = Settings.canDrawOverlays(this);
        if (canDraw == false)
        {
            return false;
        }
        return true;
    }

    public void checkOverlaySettings()
    {
        String pkgUri = getPackageName();
        // Checking again means nothing is launched if the permission was granted between the
        // dialog appearing and OK being pressed.
        boolean canDraw = Settings.canDrawOverlays(this);
        if (canDraw == false)
        {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package URI opens the settings page for this app directly, for example
            // package:com.telrelor.lockscreen.
            i.setData(Uri.parse("package:" + pkgUri));
            try
            {
                startActivity(i);
            }
            catch (ActivityNotFoundException e)
            {
                // When no activity handles the overlay settings action, the exception is caught
                // and reported in a dialog instead of crashing the app.
                AlertDialog.Builder restartDialog = new AlertDialog.Builder(this, R.style.DialogTheme);
                restartDialog.setTitle(getString(R.string.app_name));
                restartDialog.setMessage(getString(R.string.overlay_error));
                restartDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                restartDialog.show();
            }
        }
    }

    /**
     * Opens Settings2Activity on top of this screen, which stays in the back stack.
     */
    public void settingClick (View view) {

        // start setings activity
        Intent intent = new Intent(this, Settings2Activity.class);
        startActivity(intent);
    }// end settingClick()


    public class ImagePagerAdapter extends PagerAdapter {

        private Context mContext;

        public ImagePagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {

            // Six pages, positions 0 to 5, each mapped to one drawable in instantiateItem.
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // This uses the same page layout as TutorialActivity, so both adapters rely on its
            // imageview and button ids.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.pager_tutorial, container, false);

            ImageView imageView = (ImageView) viewGroup.findViewById(R.id.imageview);
            Button button = (Button)viewGroup.findViewById(R.id.button);
            // Every case hides the button, so unlike the three-page tutorial, no page here ever
            // shows it.
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.ads_tutorial_1);
                    button.setVisibility(View.INVISIBLE);


                    break;
                case 1:
                    imageView.setImageResource(R.drawable.ads_tutorial_2);
                    button.setVisibility(View.INVISIBLE);


                    break;
                case 2:
                    imageView.setImageResource(R.drawable.ads_tutorial_3);
                    button.setVisibility(View.INVISIBLE);

                    break;
                case 3:
                    imageView.setImageResource(R.drawable.ads_tutorial_4);
                    button.setVisibility(View.INVISIBLE);

                    break;
                case 4:
                    imageView.setImageResource(R.drawable.ads_tutorial_5);
                    button.setVisibility(View.INVISIBLE);

                    break;
                case 5:
                    imageView.setImageResource(R.drawable.ads_tutorial_6);
                    button.setVisibility(View.INVISIBLE);

                    break;
            }

            container.addView(viewGroup);
            return viewGroup;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view returned by instantiateItem undoes the addView made there.
            container.removeView((View) object);
        }
    }
}
