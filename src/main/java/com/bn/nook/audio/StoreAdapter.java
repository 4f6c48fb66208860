/*
 * Backs the store list by keeping categories in insertion order, keyed by id, with one list row
 * per category. Each row is drawn according to the category's type string. On the first insert,
 * addCategory also adds a synthetic "all" browse row, either before or after that first category;
 * getItem, getItemViewType, getView and getPosition then all walk the same key order. Plain
 * category rows expand into one grid row of content cells built by getCategoryView, while
 * daily-find rows show a single item. Both pick the action button state (play, download, buy or
 * spinner) from the audio engine's content record, and fall back to ".purchasing"/".purchased"
 * flags in the default shared preferences when the engine has no record. Clicks go to the
 * StoreFragment, which reads the action and id tags set here.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.bn.nook.model.Category;
import com.bn.nook.model.NookContent;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreAdapter extends BaseAdapter {

    private static final String TAG = StoreAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * A LinkedHashMap, so iteration order is insertion order, and that order is the row position
     * used by every position-based method.
     */
    private Map<String, Category> mData;

    private LayoutInflater mLayoutInflater;

    /**
     * Set as the click listener on every clickable view bound here; the tags on each view tell it
     * which action and item were clicked.
     */
    private StoreFragment storeFragment;
    private boolean mShowContent;

    private SharedPreferences appSharedPrefs;
    /**
     * One editor is created here and reused; each remove below is applied on its own call.
     */
    private final SharedPreferences.Editor prefsEditor;

    /**
     * Fixed to US currency, so prices read like "$4.99" whatever the device locale is.
     */
    private NumberFormat formatter;
    private ContentUtils contentUtils;

    public StoreAdapter(Context context, StoreFragment storeFragment, boolean showContent) {
        this.mContext = context;
        this.storeFragment = storeFragment;
        this.mShowContent = showContent;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        NookAudio.get(this.mContext).inject(this);

        this.mData = new LinkedHashMap<String, Category>();

        contentUtils = new ContentUtils();
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefsEditor = appSharedPrefs.edit();

        formatter = NumberFormat.getCurrencyInstance(Locale.US);
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Every row, including the synthetic "all" row, is reported as clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Row kinds returned by getItemViewType; getView picks a layout and a holder class by these
     * values.
     */
    public static final int ST_CATEGORY = 0;
    public static final int ST_DAILY_FIND = 1;
    public static final int ST_BROWSE_CATEGORIES = 2;
    public static final int ST_PROMO = 3;

    /**
     * Scans every category's content list in row order and returns the first item with a matching
     * id, so a duplicate id resolves to the earliest category; returns null when no item matches.
     */
    public NookContent getContent(String contentId) {
        for (String key : mData.keySet()) {
            Category category = mData.get(key);
            if (category.content != null && category.content.size() > 0) {
                for (NookContent content : category.content) {
                    if (content.contentId.equals(contentId)) {
                        return content;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: if the first category added is a DAILYFIND with id "d1", the order becomes d1, all;
     * if it is a DEFAULT category "c1", the order becomes all, c1. Putting an id that already
     * exists replaces the value but keeps its original position.
     */
    public void addCategory(Category newCategory) {
        // The "all" row is added only when the map is empty, so after clearData the next
        // addCategory inserts it again.
        if (mData.size() == 0) {
            if (newCategory.type != null && (newCategory.type.equals("FREELAUNCHPROMO") || newCategory.type.equals("DAILYFIND"))) {
                // Add featured to the top of the list
                mData.put(newCategory.id, newCategory);
                // Add a browse categories feature
                mData.put("all", new Category("all", "All Categories", "ALL"));
            } else {
                mData.put("all", new Category("all", "All Categories", "ALL"));
                mData.put(newCategory.id, newCategory);
            }
        } else {
            mData.put(newCategory.id, newCategory);
        }

    }

    @Override
    public int getCount() {
        // The count includes the synthetic "all" row.
        return this.mData.size();
    }

    /**
     * Walks the keys up to the position, costing O(position) for each call. Example with keys d1,
     * all, c1 and position 1: c=0 reads d1, c=1 reads all, then c=2 ends the loop and "all" is
     * returned. A position past the end leaves the last key, and an empty map looks up a null key.
     */
    @Override
    public Category getItem(int position) {
        String key = null;
        int c = 0;
        for (Iterator<String> i = this.mData.keySet().iterator(); i.hasNext() && c <= position; c++)
        {
            key = i.next();
        }
        return this.mData.get(key);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A null type, "DEFAULT", and any unrecognised type string all render as a plain category
        // row.
        int type = ST_CATEGORY;
        Category category = this.getItem(position);
        if (category.type == null || category.type.equals("DEFAULT")) type = ST_CATEGORY;
        else if (category.type.equals("FREELAUNCHPROMO")) type = ST_PROMO;
        else if (category.type.equals("DAILYFIND")) type = ST_DAILY_FIND;
        else if (category.type.equals("ALL")) type = ST_BROWSE_CATEGORIES;
        return type;
    }

    /**
     * Returns a flat index that treats each category row as itemsPerRow slots. c is the 1-based
     * count of categories visited, and k is the index within the matching category. Example:
     * itemsPerRow 2, keys d1, all, c1, and the match at c1's index 1 gives c=3 and 3*2+1 = 7.
     * Categories with no content still advance c. Returns -1 when the id is absent.
     */
    public int getPosition(String contentId) {

        int c = 0;
        int k = 0;

        // Both branches overwrite the initial 2 with the column count for the current orientation.
        int itemsPerRow = 2;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) itemsPerRow = mContext.getResources().getInteger(R.integer.grid_columns_portrait);
        else itemsPerRow = mContext.getResources().getInteger(R.integer.grid_columns_landscape);

        Iterator<String> i = this.mData.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            c++;
            Category category = this.mData.get(key);
            if (category.content != null && category.content.size() > 0) {
                for (NookContent item : category.content) {
                    if (item.contentId.equals(contentId)) {
                        return (c * itemsPerRow) + k;
                    }
                    k++;
                }
                // k restarts for each category, so it only ever counts positions inside the
                // category being scanned.
                k = 0;
            }

        }
        return -1;
    }

    /**
     * Each branch reuses convertView only when its tag already holds that branch's holder class.
     * Otherwise it inflates a fresh layout and tags it, so a recycled view of another row kind is
     * never rebound as the wrong kind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == ST_CATEGORY) {
            StoreCategoryViewHolder catHolder = null;
            if (convertView != null && convertView.getTag() instanceof StoreCategoryViewHolder) {
                catHolder = (StoreCategoryViewHolder) convertView.getTag();
            } else {
                convertView = this.mInflater.inflate(R.layout.store_category_view, null);
                catHolder = new StoreCategoryViewHolder(convertView);
                convertView.setTag(catHolder);
            }
            convertView.setTag(catHolder);
            // The category name label, the "see more" view and the whole list item all get the
            // same listener and tags below, so clicking any of them opens the same category
            // details.
            Category category = this.getItem(position);
            // The header is hidden only for an empty content list. When content is null, the
            // header stays visible and the grid is hidden.
            if (category.content != null) {
                if (category.content.size() == 0) {
                    catHolder.categoryHeader.setVisibility(View.GONE);
                } else catHolder.categoryHeader.setVisibility(View.VISIBLE);
            } else catHolder.categoryHeader.setVisibility(View.VISIBLE);

            catHolder.categoryName.setText(category.name);
            catHolder.categoryName.setOnClickListener(this.storeFragment);
            catHolder.categoryName.setTag(R.id.action_tag, "categoryDetails");
            catHolder.categoryName.setTag(R.id.TAG_CATEGORY_ID, category.id);
            catHolder.categoryName.setTag(R.id.catType_tag, category.type);
            catHolder.categoryName.setTag(R.id.catName, category.name);

            catHolder.seeMore.setOnClickListener(this.storeFragment);
            catHolder.seeMore.setTag(R.id.action_tag, "categoryDetails");
            catHolder.seeMore.setTag(R.id.TAG_CATEGORY_ID, category.id);
            catHolder.seeMore.setTag(R.id.catType_tag, category.type);
            catHolder.seeMore.setTag(R.id.catName, category.name);

            catHolder.categoryListItem.setOnClickListener(this.storeFragment);
            catHolder.categoryListItem.setTag(R.id.action_tag, "categoryDetails");
            catHolder.categoryListItem.setTag(R.id.TAG_CATEGORY_ID, category.id);
            catHolder.categoryListItem.setTag(R.id.catType_tag, category.type);
            catHolder.categoryListItem.setTag(R.id.catName, category.name);

            // A null content list hides the grid here; an empty list reaches getCategoryView,
            // which hides the grid itself.
            if (this.getItem(position).content != null) {
                getCategoryView(this.getItem(position).content, catHolder);
            } else catHolder.storeGridItem.setVisibility(View.GONE);
        } else if (getItemViewType(position) == ST_BROWSE_CATEGORIES) {
            StoreAllCategoryViewHolder catHolder = null;
            if (convertView != null && convertView.getTag() instanceof StoreAllCategoryViewHolder) {
                catHolder = (StoreAllCategoryViewHolder) convertView.getTag();
            } else {
                convertView = this.mInflater.inflate(R.layout.store_all_category_list_view, null);
                catHolder = new StoreAllCategoryViewHolder(convertView);
                convertView.setTag(catHolder);
            }

            // The browse row has no content grid; its name and list item carry the "all"
            // category's id, type and name for the click handler.
            catHolder.categoryName.setOnClickListener(this.storeFragment);
            catHolder.categoryName.setTag(R.id.action_tag, "categoryDetails");
            catHolder.categoryName.setTag(R.id.TAG_CATEGORY_ID, this.getItem(position).id);
            catHolder.categoryName.setTag(R.id.catType_tag, this.getItem(position).type);
            catHolder.categoryName.setTag(R.id.catName, this.getItem(position).name);

            catHolder.categoryListItem.setOnClickListener(this.storeFragment);
            catHolder.categoryListItem.setTag(R.id.action_tag, "categoryDetails");
            catHolder.categoryListItem.setTag(R.id.TAG_CATEGORY_ID, this.getItem(position).id);
            catHolder.categoryListItem.setTag(R.id.catType_tag, this.getItem(position).type);
            catHolder.categoryListItem.setTag(R.id.catName, this.getItem(position).name);
        } else if (getItemViewType(position) == ST_DAILY_FIND) {
            StoreDailyFindViewHolder featuredHolder = null;
            if (convertView != null && convertView.getTag() instanceof StoreDailyFindViewHolder) {
                featuredHolder = (StoreDailyFindViewHolder) convertView.getTag();
            } else {
                convertView = this.mInflater.inflate(R.layout.store_daily_find, null);
                featuredHolder = new StoreDailyFindViewHolder(mContext, convertView);
                convertView.setTag(featuredHolder);
            }

            // Only the row at position 0 is marked first; this happens when the daily find was the
            // first category added and so sits before the "all" row.
            if (position == 0) featuredHolder.setFirst(true);
            else featuredHolder.setFirst(false);
            
            
            convertView.setTag(featuredHolder);
            
            // Requires the daily-find category to hold at least one content item; only the first
            // item is shown.
            NookContent dailyContent = this.getItem(position).content.get(0);
            featuredHolder.contentId = dailyContent.contentId;
            featuredHolder.register();
            
            // The action button carries this row's spinner view under id_tag, so the click
            // handling can reach the spinner of the exact row.
            featuredHolder.actionButton.setTag(R.id.id_tag, featuredHolder.spinner);
            featuredHolder.title.setText(dailyContent.title);
            featuredHolder.author.setText(ContentUtils.concatAttributeList(dailyContent.author));
            // A sale price of exactly zero shows "Free"; any other value shows the formatted
            // price, for example 4.99 becomes "Buy $4.99".
            if (dailyContent.salePrice.floatValue() == 0f) {
                featuredHolder.actionButton.setText("Free");
            } else {
                featuredHolder.actionButton.setText("Buy " + formatter.format(dailyContent.salePrice));
            }

            // The cover URL is the "nook.cover.url" system property when set, otherwise the prefix
            // string resource, followed by the content id and the postfix. The blurred background
            // below uses the same prefix with a different postfix.
            RequestCreator picassoRequest = NookAudio.picasso.load(System.getProperty("nook.cover.url", mContext.getResources().getString(R.string.album_art_prefix)) + dailyContent.contentId + mContext.getResources().getString(R.string.album_art_postfix));
            picassoRequest.fit();
            picassoRequest.noFade().placeholder(R.drawable.default_art).error(R.drawable.default_art).into(featuredHolder.cover, null);

            NookAudio.picasso.load(System.getProperty("nook.cover.url", mContext.getResources().getString(R.string.album_art_prefix)) + dailyContent.contentId + mContext.getResources().getString(R.string.album_art_cover_postfix)).placeholder(R.drawable.store_top_dynamic).error(R.drawable.store_top_dynamic).into(featuredHolder.blurredCover, null);

            featuredHolder.cover.setTag(R.id.action_tag, "contentDetails");
            featuredHolder.cover.setTag(R.id.contentId_tag, dailyContent.contentId);
            featuredHolder.cover.setOnClickListener(this.storeFragment);

            // The blurred background keeps a reference to the cover view and carries the same
            // details action, so clicking either image opens this item.
            featuredHolder.blurredCover.setTag(R.id.TAG_IMAGE_VIEW, featuredHolder.cover);
            featuredHolder.blurredCover.setTag(R.id.action_tag, "contentDetails");
            featuredHolder.blurredCover.setTag(R.id.contentId_tag, dailyContent.contentId);
            featuredHolder.blurredCover.setOnClickListener(this.storeFragment);

            Content content = null;
            // A lookup failure is treated the same as content the audio engine does not know.
            try {
                content = contentUtils.getContent(dailyContent.contentId, false);
            } catch (AudioEngineException e) {
                content = null;
            }

            if (content != null) {
                // Once the engine knows the content, the local purchase flags are removed, so they
                // only bridge the gap between buying and the engine's record appearing.
                prefsEditor.remove(dailyContent.contentId + ".purchasing").apply();
                prefsEditor.remove(dailyContent.contentId + ".purchased").apply();

                DownloadStatus downloadStatus = content.downloadStatus;

                new StringBuilder().append(content.title).append(" download status is ").append(downloadStatus.name());
                // Downloaded, downloading and paused content is treated as playable; any other
                // status except a requested download offers "Download".
                Boolean canPlay = downloadStatus == DownloadStatus.DOWNLOADED || downloadStatus == DownloadStatus.DOWNLOADING || downloadStatus == DownloadStatus.PAUSED;
                if (canPlay) {
                    featuredHolder.actionButton.setTag(R.id.contentId_tag, featuredHolder.contentId);
                    featuredHolder.actionButton.setTag(R.id.action_tag, "play");
                    featuredHolder.updateViews();
                } else if (downloadStatus == DownloadStatus.DOWNLOAD_REQUESTED) {
                    featuredHolder.actionButton.setVisibility(View.GONE);
                    featuredHolder.spinner.setVisibility(View.VISIBLE);
                } else {
                    featuredHolder.actionButton.setVisibility(View.VISIBLE);
                    featuredHolder.spinner.setVisibility(View.GONE);
                    featuredHolder.actionButton.setText("Download");
                    featuredHolder.actionButton.setTag(R.id.contentId_tag, featuredHolder.contentId);
                    featuredHolder.actionButton.setTag(R.id.action_tag, "download");
                }
                // For content the engine knows, the button ends visible and the spinner hidden,
                // except while a download is requested.
                if (downloadStatus != DownloadStatus.DOWNLOAD_REQUESTED) {
                    featuredHolder.actionButton.setVisibility(View.VISIBLE);
                    featuredHolder.spinner.setVisibility(View.GONE);
                }

                featuredHolder.actionButton.setOnClickListener(this.storeFragment);
            } else {

                // Bought, but not yet known to the audio engine
                if (appSharedPrefs.getBoolean(dailyContent.contentId + ".purchasing", false)
                        || appSharedPrefs.getBoolean(dailyContent.contentId + ".purchased", false)) {
                    // While a purchase is pending, the spinner replaces the button, but the button
                    // is already tagged for play once it returns.
                    featuredHolder.actionButton.setVisibility(View.GONE);
                    featuredHolder.spinner.setVisibility(View.VISIBLE);

                   
                    featuredHolder.actionButton.setTag(R.id.action_tag, "play");
                    featuredHolder.updateViews();
                    featuredHolder.actionButton.setTag(R.id.contentId_tag, dailyContent.contentId);
                    featuredHolder.actionButton.setTag(R.id.content_name_tag, dailyContent.title);
                    featuredHolder.actionButton.setOnClickListener(this.storeFragment);
                } else {
                    // Not bought and unknown to the engine, so the button carries everything the
                    // buy flow reads: id, title, joined author list, media type and price.
                    featuredHolder.actionButton.setVisibility(View.VISIBLE);
                    featuredHolder.spinner.setVisibility(View.GONE);

                    featuredHolder.actionButton.setTag(R.id.action_tag, "buy");
                    featuredHolder.actionButton.setTag(R.id.contentId_tag, dailyContent.contentId);
                    featuredHolder.actionButton.setTag(R.id.content_name_tag, dailyContent.title);
                    featuredHolder.actionButton.setTag(R.id.author_name_tag,  ContentUtils.concatAttributeList(dailyContent.author));
                    featuredHolder.actionButton.setTag(R.id.media_type_tag, dailyContent.type);
                    featuredHolder.actionButton.setTag(R.id.price_tag, dailyContent.salePrice);
                    featuredHolder.actionButton.setOnClickListener(this.storeFragment);
                }
            }
        } else if (getItemViewType(position) == ST_PROMO) {
            StorePromoViewHolder promoHolder = null;
            if (convertView != null && convertView.getTag() instanceof StorePromoViewHolder) {
                promoHolder = (StorePromoViewHolder) convertView.getTag();
            } else {
                convertView = mLayoutInflater.inflate(R.layout.store_promo, null);
                promoHolder = new StorePromoViewHolder(mContext, convertView);
                convertView.setTag(promoHolder);
            }

            // Promo rows take their image, text and title from the category's banner fields rather
            // than from a content item.
            Category promoCategory = this.getItem(position);

            // The banner image is loaded with no placeholder or error image.
            NookAudio.picasso.load(promoCategory.shopBannerURL).into(promoHolder.promoImage, null);

            promoHolder.promoText.setText(promoCategory.shopBannerText);
            promoHolder.promoTitle.setText(promoCategory.shopBannerTitle);

            promoHolder.promoImage.setOnClickListener(this.storeFragment);
            promoHolder.promoImage.setTag(R.id.action_tag, "categoryDetails");
            promoHolder.promoImage.setTag(R.id.TAG_CATEGORY_ID, promoCategory.id);
            promoHolder.promoImage.setTag(R.id.catType_tag, promoCategory.type);
            promoHolder.promoImage.setTag(R.id.catName, promoCategory.name);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires each value returned by getItemViewType to be below this count; the
        // types used here run from 0 to 3.
        return 5;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // The synthetic "all" row counts, so the list is empty only before the first addCategory
        // or after clearData.
        return this.getCount() <= 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Does not notify the list; callers call notifyDataSetChanged after refilling.
     */
    public void clearData() {
        this.mData.clear();
    }

    /**
     * Fills one grid row of columnCount cells with the first columnCount items of data; items
     * beyond that are not shown. Example: with 3 columns and 2 items, the third cell is made
     * invisible. The row layout is returned, though getView does not use the return value.
     */
    private LinearLayout getCategoryView(List<NookContent> data, StoreCategoryViewHolder featuredHolder) {
        LinearLayout contentItem;
        ContentViewHolder holder;

        int columnCount = 2;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = mContext.getResources().getInteger(R.integer.grid_columns_portrait);
        } else {
            columnCount = mContext.getResources().getInteger(R.integer.grid_columns_landscape);
        }

        // A weight sum equal to the column count, with each cell given weight 1 below, splits the
        // row into equal-width columns.
        featuredHolder.storeGridItem.setWeightSum(columnCount);
        if (data.size() == 0) {
            featuredHolder.storeGridItem.setVisibility(View.GONE);
        } else {
            featuredHolder.storeGridItem.setVisibility(View.VISIBLE);

            for (int k = 0; k < columnCount; k++) {
                // Cells are inflated only while the row's child count differs from the column
                // count; once the row holds exactly columnCount children, later binds reuse them
                // in place.
                if (featuredHolder.storeGridItem.getChildCount() != columnCount) {
                    contentItem = (LinearLayout) this.mLayoutInflater.inflate(R.layout.store_grid_item, null);

                    holder = new ContentViewHolder(mContext, contentItem);
                } else {
                    // Row already holds a full set of cells; reuse them
                    contentItem = (LinearLayout) featuredHolder.storeGridItem.getChildAt(k);
                    holder = (ContentViewHolder) contentItem.getTag();
                    // A reused cell may still show the spinner from an earlier item, so the
                    // spinner and button are reset before rebinding.
                    holder.spinner.setVisibility(View.GONE);
                    holder.actionButton.setVisibility(View.VISIBLE);
                }

                // The holder is stored on the cell so the reuse branch above can recover it on the
                // next bind.
                contentItem.setTag(holder);

                contentItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                if (featuredHolder.storeGridItem.getChildCount() != columnCount) featuredHolder.storeGridItem.addView(contentItem, k);

                if (k >= data.size()) {
                    // INVISIBLE rather than GONE keeps the empty slot's weight, so the visible
                    // cells keep the same width as in a full row.
                    contentItem.setVisibility(View.INVISIBLE);
                } else {
                    contentItem.setVisibility(View.VISIBLE);

                    holder.contentId = data.get(k).contentId;
                    holder.register();
                    holder.actionButton.setTag(R.id.id_tag, holder.spinner);

                    new StringBuilder("SALE PRICE is ").append(formatter.format(data.get(k).salePrice));

                    holder.title.setText(data.get(k).title);
                    holder.author.setText(ContentUtils.concatAttributeList((data.get(k).author)));

                    if (data.get(k).salePrice.floatValue() == 0f) {
                        holder.actionButton.setText("Free");
                    } else {
                        holder.actionButton.setText("Buy " + formatter.format(data.get(k).salePrice));
                    }

                    RequestCreator picassoRequest = NookAudio.picasso.load(System.getProperty("nook.cover.url", mContext.getResources().getString(R.string.album_art_prefix)) + data.get(k).contentId + mContext.getResources().getString(R.string.album_art_postfix));
                    picassoRequest.fit();
                    picassoRequest.placeholder(R.drawable.default_art).error(R.drawable.default_art).into(holder.cover, null);

                    holder.cover.setTag(R.id.action_tag, "contentDetails");
                    holder.cover.setTag(R.id.contentId_tag, data.get(k).contentId);
                    holder.cover.setOnClickListener(this.storeFragment);

                    Content content = null;
                    try {
                        content = contentUtils.getContent(data.get(k).contentId, false);
                    } catch (AudioEngineException e) {
                        content = null;
                    }

                    if (content != null) {
                        prefsEditor.remove(data.get(k).contentId + ".purchasing").apply();
                        prefsEditor.remove(data.get(k).contentId + ".purchased").apply();

                        DownloadStatus downloadStatus = content.downloadStatus;
                        new StringBuilder().append(content.title).append(" download status is ").append(downloadStatus.name());
                        Boolean canPlay = downloadStatus == DownloadStatus.DOWNLOADED || downloadStatus == DownloadStatus.DOWNLOADING || downloadStatus == DownloadStatus.PAUSED;
                        if (canPlay) {
                            // Playable content hides the sample button but keeps its space.
                            holder.sampleButton.setVisibility(View.INVISIBLE);
                            holder.actionButton.setTag(R.id.contentId_tag, holder.contentId);
                            holder.actionButton.setTag(R.id.action_tag, "play");
                            holder.updateViews();
                        } else {
                            holder.sampleButton.setVisibility(View.VISIBLE);
                            holder.sampleButton.setOnClickListener(this.storeFragment);
                            holder.sampleButton.setTag(R.id.contentId_tag, holder.contentId);
                            holder.sampleButton.setTag(R.id.sampleUrl_tag, data.get(k).sampleUrl);
                            holder.sampleButton.setTag(R.id.action_tag, "sample");

                            // The sample button shows pause only for the item the fragment is
                            // currently sampling; this relies on sampleContentId being non-null.
                            if (this.storeFragment.sampleContentId.equals(holder.contentId)) {
                                holder.sampleButton.setBackgroundResource(R.drawable.svg_pause_drawable);
                            } else {
                                holder.sampleButton.setBackgroundResource(R.drawable.svg_play_drawable);
                            }

                            // A requested download shows the spinner instead of the button; the
                            // check after this if-else then leaves that state alone.
                            if (downloadStatus == DownloadStatus.DOWNLOAD_REQUESTED) {
                                holder.actionButton.setVisibility(View.GONE);
                                holder.spinner.setVisibility(View.VISIBLE);
                            } else {
                                holder.actionButton.setVisibility(View.VISIBLE);
                                holder.spinner.setVisibility(View.GONE);
                                holder.actionButton.setText("Download");
                                holder.actionButton.setTag(R.id.contentId_tag, holder.contentId);
                                holder.actionButton.setTag(R.id.action_tag, "download");
                            }
                        }
                        // Runs after both branches, so for content the engine knows, the button
                        // ends visible and the spinner hidden, except while a download is requested.
                        if (downloadStatus != DownloadStatus.DOWNLOAD_REQUESTED) {
                            holder.actionButton.setVisibility(View.VISIBLE);
                            holder.spinner.setVisibility(View.GONE);
                        }

                        holder.actionButton.setOnClickListener(this.storeFragment);
                        // The sample listener is set again here, so both the playable and the
                        // not-yet-downloaded paths end with both buttons wired to the fragment.
                        holder.sampleButton.setOnClickListener(this.storeFragment);
                    } else {
                        // Bought, but not yet known to the audio engine
                        if (appSharedPrefs.getBoolean(data.get(k).contentId + ".purchasing", false)
                                || appSharedPrefs.getBoolean(data.get(k).contentId + ".purchased", false)) {
                            // The sample stays available while a purchase is pending, and the
                            // spinner stands in for the action button.
                            holder.sampleButton.setVisibility(View.VISIBLE);

                            holder.actionButton.setVisibility(View.GONE);
                            holder.spinner.setVisibility(View.VISIBLE);
                            holder.actionButton.setTag(R.id.action_tag, "play");
                            holder.updateViews();
                            holder.actionButton.setTag(R.id.contentId_tag, data.get(k).contentId);
                            holder.actionButton.setTag(R.id.content_name_tag, data.get(k).title);
                            holder.actionButton.setTag(R.id.author_name_tag,  ContentUtils.concatAttributeList(data.get(k).author));
                            holder.actionButton.setTag(R.id.media_type_tag, data.get(k).type);


                            holder.actionButton.setOnClickListener(this.storeFragment);

                            holder.sampleButton.setTag(R.id.action_tag, "sample");
                            holder.sampleButton.setTag(R.id.contentId_tag, data.get(k).contentId);
                            holder.sampleButton.setTag(R.id.sampleUrl_tag, data.get(k).sampleUrl);
                            holder.sampleButton.setOnClickListener(this.storeFragment);

                            if (this.storeFragment.sampleContentId.equals(holder.contentId)) {
                                holder.sampleButton.setBackgroundResource(R.drawable.svg_pause_drawable);
                            } else {
                                holder.sampleButton.setBackgroundResource(R.drawable.svg_play_drawable);
                            }

                        } else {
                            // Unbought content shows sample and buy; the buy button carries the
                            // same tags the daily-find row uses for its buy flow.
                            holder.sampleButton.setVisibility(View.VISIBLE);
                            holder.actionButton.setVisibility(View.VISIBLE);
                            holder.spinner.setVisibility(View.GONE);
                            holder.actionButton.setTag(R.id.action_tag, "buy");

                            holder.actionButton.setTag(R.id.contentId_tag, data.get(k).contentId);
                            holder.actionButton.setTag(R.id.content_name_tag, data.get(k).title);
                            holder.actionButton.setTag(R.id.author_name_tag,  ContentUtils.concatAttributeList(data.get(k).author));
                            holder.actionButton.setTag(R.id.media_type_tag, data.get(k).type);
                            holder.actionButton.setTag(R.id.price_tag, data.get(k).salePrice);
                            holder.actionButton.setOnClickListener(this.storeFragment);

                            holder.sampleButton.setTag(R.id.action_tag, "sample");
                            holder.sampleButton.setTag(R.id.contentId_tag, data.get(k).contentId);
                            holder.sampleButton.setTag(R.id.sampleUrl_tag, data.get(k).sampleUrl);
                            holder.sampleButton.setOnClickListener(this.storeFragment);

                            if (this.storeFragment.sampleContentId.equals(holder.contentId)) {
                                holder.sampleButton.setBackgroundResource(R.drawable.svg_pause_drawable);
                            } else {
                                holder.sampleButton.setBackgroundResource(R.drawable.svg_play_drawable);
                            }
                        }
                    }
                }
            }
        }

        // The returned layout is the holder's own grid row, the same object getView already holds
        // through catHolder.
        return featuredHolder.storeGridItem;
    }
}
