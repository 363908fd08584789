package fr.torrolix.articleDetail;

/**
 * Article screens registered in App.listeners; App.setFontPadding notifies them.
 */
public interface ArticleDetailListener {

    void onFontChanged();
}
