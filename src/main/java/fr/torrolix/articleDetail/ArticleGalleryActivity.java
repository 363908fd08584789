/*
 * Shows an article's images full screen, one per ViewPager page, starting at a chosen image.
 * Callers go through startPhotoGallery, which packs the list and the start index into the Intent.
 * onCreate reads them back, and the adapter loads each page's image with Glide when the pager asks
 * for that page.
 */
package fr.torrolix.articleDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import fr.torrolix.R;
import fr.torrolix.beans.articles.ImageMedia;
import fr.torrolix.elements.NMActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen swipeable gallery of an article's images.
 */
public class ArticleGalleryActivity extends NMActivity {

    private static final String IMAGES_KEY = "images";
    private static final String INDEX_KEY = "index";

    private List<ImageMedia> images;

    public static void startPhotoGallery(Context context, int startIndex, List<ImageMedia> images) {
        Intent intent = new Intent(context, ArticleGalleryActivity.class);
        intent.putExtra(INDEX_KEY, startIndex);
        // The list is copied into an ArrayList so it can be put as a Serializable extra, whatever
        // List type the caller passed.
        intent.putExtra(IMAGES_KEY, new ArrayList<>(images));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_gallery);
        images = (List<ImageMedia>) getIntent().getSerializableExtra(IMAGES_KEY);
        ViewPager vp = findViewById(R.id.vp_gallery);
        vp.setAdapter(new GalleryAdapter());
        // A missing index extra starts on the first image; the false skips the scroll animation.
        vp.setCurrentItem(getIntent().getIntExtra(INDEX_KEY, 0), false);
    }

    private class GalleryAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(ArticleGalleryActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(ArticleGalleryActivity.this).load(images.get(position).url).into(iv);
            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The ImageView itself is returned as the page key, which is why isViewFromObject
            // compares by identity and destroyItem removes the object directly.
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
