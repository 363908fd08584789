package fr.torrolix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Helper {

    /**
     * Publication and update dates under an article title, e.g. "12/03/2020 à 14h05".
     */
    public static final SimpleDateFormat SDF_VH = new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE);

    public static String getAccessToken() {
        return App.user == null ? "" : App.user.token;
    }

    /**
     * Loads the stored config when App.config is null; returns whether it had to.
     */
    public static boolean handleConfig(Activity activity) {
        if (App.config != null)
            return false;
        StorageHelper.with(activity).getConfig();
        return true;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * False for a destroyed or finishing Activity, where Glide.with would throw.
     */
    public static boolean isValidContextForGlide(Context context) {
        if (context == null)
            return false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }

    /**
     * Height of the action bar from the theme, 56dp when the theme has none.
     */
    public static float getAppBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimension(tv.data, activity.getResources().getDisplayMetrics());
        return getValueInPX(56, activity);
    }

    /**
     * A Space of size dp: its width when horizontal, else its height.
     */
    public static View getSpace(Context context, boolean horizontal, int size) {
        Space space = new Space(context);
        int px = (int) getValueInPX(size, context);
        space.setLayoutParams(horizontal
                ? new ViewGroup.LayoutParams(px, ViewGroup.LayoutParams.MATCH_PARENT)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        return space;
    }

    public static void setColorFilter(Context context, ImageView imageView, int colorRes) {
        imageView.setColorFilter(ContextCompat.getColor(context, colorRes));
    }

    public static void setColorFilter(ImageView imageView, int color) {
        imageView.setColorFilter(color);
    }

    public static void setImageResource(Context context, ImageView imageView, int drawableRes) {
        imageView.setImageDrawable(AppCompatResources.getDrawable(context, drawableRes));
    }

    /**
     * Opens the page in a Custom Tab; the default one when customTabsIntent is null.
     */
    public static void showWebPage(Context context, String url, CustomTabsIntent customTabsIntent) {
        if (customTabsIntent == null)
            customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    public static void openURL(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a page of the web site, e.g. "subscribe" gives site_url + "subscribe".
     */
    public static void openUrlForSlug(Context context, String slug) {
        openURL(context, context.getString(R.string.site_url) + slug);
    }

    /**
     * Background of the subscription bar.
     */
    public static Drawable nmPlusGradient(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                ContextCompat.getColor(context, R.color.colorAccent),
                ContextCompat.getColor(context, R.color.accent_2)});
    }

    public static float getValueInPX(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Share chooser for the article: its title and URL, or the URL alone when onlyUrl.
     */
    public static void share(Activity activity, Article article, boolean onlyUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, article.title);
        intent.putExtra(Intent.EXTRA_TEXT, onlyUrl ? article.url : article.title + "\n" + article.url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
