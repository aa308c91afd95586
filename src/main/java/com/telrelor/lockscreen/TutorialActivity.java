/*
 * Shows a three-page image tutorial in a ViewPager, with a button that appears only on the last
 * page. onCreate inflates the screen and attaches an inner PagerAdapter. The adapter inflates one
 * page per position on demand, sets that page's image and button visibility, and removes pages the
 * pager discards. backClick closes the screen.
 */
package com.telrelor.lockscreen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TutorialActivity extends AppCompatActivity {

    private ImagePagerAdapter imagePagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);


        imagePagerAdapter = new ImagePagerAdapter(this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(imagePagerAdapter);
    }

    /**
     * The public void method(View) signature lets a layout bind it through android:onClick; it
     * just finishes the activity.
     */
    public void backClick (View view) {

        finish();

    }// end backClick()



    /**
     * Each page view is also its own key object, which is why isViewFromObject compares by
     * identity.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private Context mContext;

        public ImagePagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {

            // Fixed page count, which must match the positions 0 to 2 handled in instantiateItem.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot is false, so the page is added to the container explicitly below, after
            // its content is set.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.pager_tutorial, container, false);

            ImageView imageView = (ImageView) viewGroup.findViewById(R.id.imageview);
            Button button = (Button)viewGroup.findViewById(com.telrelor.lockscreen.R.id.button);
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.yindao1);
                    button.setVisibility(View.INVISIBLE);


                    break;
                case 1:
                    imageView.setImageResource(R.drawable.yindao2);
                    button.setVisibility(View.INVISIBLE);


                    break;
                case 2:
                    imageView.setImageResource(R.drawable.yindao3);
                    // Only position 2 shows the button; pages 0 and 1 keep it INVISIBLE, which
                    // still reserves its space, unlike GONE.
                    button.setVisibility(View.VISIBLE);

                    break;
            }

            container.addView(viewGroup);
            return viewGroup;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so removing it undoes the
            // addView made there.
            container.removeView((View) object);
        }
    }
}
