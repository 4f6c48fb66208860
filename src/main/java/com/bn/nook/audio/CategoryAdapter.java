/*
 * Feeds a list view with rows of store grid cells built from a flat list of content items, with an
 * optional promo banner as the first row when the parent fragment has a banner URL. getCount and
 * getView split the flat list into rows as wide as the column count for the current orientation,
 * and getRow fills each cell from one item. Each cell's buttons are tagged with an action name and
 * content data, and their clicks go to the parent fragment. The engine's local content and its
 * download status choose the buttons; when there is none, purchase flags in default shared
 * preferences decide.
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

import com.bn.nook.model.NookContent;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class CategoryAdapter extends BaseAdapter {

	private static final String TAG = "ContentAdapter";


    private Context mContext;
	private LayoutInflater layoutInflater;

	private ContentUtils contentUtils;
	private NumberFormat formatter;
	/**
	 * Held by reference; neither addItem nor setContent notifies observers, so callers must do
	 * that themselves.
	 */
	private List<NookContent> mContent;
	private final SharedPreferences appSharedPrefs;

	/**
	 * View types returned by getItemViewType; getViewTypeCount must stay in step with them.
	 */
	private static final int CAT_BANNER = 0;
	private static final int CAT_ROW = 1;
	private CategoryFragment categoryFragment;
	
	@Inject StoreDatabase storeDatabase;
	
	/**
	 * The injection call fills storeDatabase before any other setup; prices are formatted as US
	 * currency.
	 */
	public CategoryAdapter(Context c, List<NookContent> content, CategoryFragment parentFragment) {
		mContext = c;
		NookAudio.get(mContext).inject(this);
		this.mContent = content;
		layoutInflater = LayoutInflater.from(mContext);
		contentUtils = new ContentUtils();
		formatter = NumberFormat.getCurrencyInstance(Locale.US);
		categoryFragment = parentFragment;
		
    	appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public void addItem(NookContent content) {
		mContent.add(content);
	}
	
	/**
	 * Fills one grid row from up to numResults items and returns the row view held by the holder.
	 */
	private LinearLayout getRow(List<NookContent> rowData, StoreCategoryViewHolder holder) {
		LinearLayout row = holder.storeGridItem;
		
		int numResults;
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			numResults = mContext.getResources().getInteger(R.integer.store_grid_size_portrait);
		} else {
			numResults = mContext.getResources().getInteger(R.integer.store_grid_size_landscape);		
		}
		// The weight sum equals the column count and each cell gets weight 1, so the cells split
		// the width evenly; with 3 columns, each takes a third.
		row.setWeightSum(numResults);
		
		
		
		// An empty row is removed from the layout entirely.
		if (rowData.size()  == 0) {
			row.setVisibility(View.GONE);
			return row;
		}
		
		row.setVisibility(View.VISIBLE);
		
		// Cells are reused when the row already has exactly numResults children; otherwise a new
		// cell is inflated on this pass and inserted at index c. Reused cells get their spinner
		// and action button reset before the status logic below.
		for (int c = 0; c < numResults; c++) {
			
			LinearLayout contentRowItem;
			ContentViewHolder itemHolder;
			
			//If row needs to be populated
			if (row.getChildCount() != numResults) {

				// Inflate new view
			    contentRowItem = (LinearLayout) layoutInflater.inflate(R.layout.store_content_grid, null);
			    // Define its contents in holder
			    itemHolder = new ContentViewHolder(mContext, contentRowItem);
			} else {
				
				contentRowItem = (LinearLayout) row.getChildAt(c);
			    itemHolder = (ContentViewHolder)contentRowItem.getTag();
			    itemHolder.spinner.setVisibility(View.GONE);
			    itemHolder.actionButton.setVisibility(View.VISIBLE);
			}

			// The holder is stored as the cell's tag so that the reuse path can recover it.
			contentRowItem.setTag(itemHolder);
			
			// Set its thickness
			contentRowItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			if (row.getChildCount() != numResults) {
				row.addView(contentRowItem, c);
			}
			
		    // Cells past the end of the data stay invisible rather than gone, so a short last row
		    // keeps its columns aligned; for example, 2 items in a 4-column row leave cells 2 and
		    // 3 blank but still taking space.
		    if (c >= rowData.size()) {
		    	contentRowItem.setVisibility(View.INVISIBLE);
		    	continue;
		    } else {
		    	contentRowItem.setVisibility(View.VISIBLE);
		    }
		    
		    // Set contentId to fill in new view with
			itemHolder.contentId = rowData.get(c).contentId;
			itemHolder.register();
			itemHolder.actionButton.setTag(R.id.id_tag, itemHolder.spinner);
			
			// And if it needs to be purchased set the text
			itemHolder.title.setText(rowData.get(c).title);
			itemHolder.author.setText(ContentUtils.concatAttributeList(rowData.get(c).author));

			// A sale price of zero shows Free; any other price shows Buy with the currency format,
			// so 9.99 becomes Buy $9.99.
			if (rowData.get(c).salePrice == 0) {
				itemHolder.actionButton.setText("Free");
			} else {
				itemHolder.actionButton.setText("Buy " + formatter.format(rowData.get(c).salePrice));
			}
			
			// Set the cover again
			String coverUrl =  System.getProperty("nook.cover.url", mContext.getResources().getString(R.string.Findaway_audiobook_service_base_URL)) + rowData.get(c).contentId + mContext.getResources().getString(R.string.Findaway_audiobook_service_secondary_URL);

			// The cover URL is the contentId placed between a base and a suffix from string
			// resources; the nook.cover.url system property, when set, replaces the base. The
			// image is fitted to the view, and the no-cover drawable shows while loading and on
			// error.
			RequestCreator creator = NookAudio.picasso.load(coverUrl);
			creator.fit();
			creator.placeholder(R.drawable.no_cover)
			.error(R.drawable.no_cover)
			.into(itemHolder.cover,  null);
			
			// Set contentDetails action
			itemHolder.cover.setTag(R.id.action_tag, "contentDetails");
			itemHolder.cover.setTag(R.id.contentId_tag, rowData.get(c).contentId);
			itemHolder.cover.setOnClickListener(categoryFragment);
			
			Content book = null;
			 // A failed local lookup is treated the same as no local content and leaves book null.
			 try {
	            book = contentUtils.getContent(rowData.get(c).contentId, false);
	        } catch (AudioEngineException e) {
	            // Whatever, no big deal.
	        }
			 
	        // Local content exists, so any pending purchase flags are cleared and the download
	        // status decides the buttons.
	        if (book != null) {
            	appSharedPrefs.edit().remove(rowData.get(c).contentId+".purchasing").apply();
            	appSharedPrefs.edit().remove(rowData.get(c).contentId+".purchased").apply();
            	
            	DownloadStatus status = book.downloadStatus;
        		
		        Boolean canPlay;
				// Downloaded, downloading or paused content counts as playable; any other status
				// offers a sample plus either a spinner for a requested download or a Download
				// button.
				canPlay = (status == DownloadStatus.DOWNLOADED) || (status == DownloadStatus.DOWNLOADING) || (status == DownloadStatus.PAUSED);

		        if (!canPlay) {
		        	itemHolder.sampleButton.setVisibility(View.VISIBLE);
					itemHolder.sampleButton.setOnClickListener(categoryFragment);
					itemHolder.sampleButton.setTag(R.id.contentId_tag, itemHolder.contentId);
					itemHolder.sampleButton.setTag(R.id.sampleUrl_tag, rowData.get(c).sampleUrl);
					itemHolder.sampleButton.setTag(R.id.action_tag, "sample");
					
					// The sample button shows its playing look when this item is the fragment's
					// current sample; sampleContentId must be non-null here.
					if (categoryFragment.sampleContentId.equals(itemHolder.contentId)) {
						itemHolder.sampleButton.setBackgroundResource(R.drawable.sample_button_playing_selector);
					} else {
						itemHolder.sampleButton.setBackgroundResource(R.drawable.sample_button_selector);
					}

		        	if (status == DownloadStatus.DOWNLOAD_REQUESTED) {
				        itemHolder.actionButton.setVisibility(View.GONE);
				        itemHolder.spinner.setVisibility(View.VISIBLE);
					} else {
						itemHolder.actionButton.setVisibility(View.VISIBLE);
				        itemHolder.spinner.setVisibility(View.GONE);
						itemHolder.actionButton.setText("Download");
				        itemHolder.actionButton.setTag(R.id.contentId_tag, itemHolder.contentId);
						itemHolder.actionButton.setTag(R.id.action_tag, "download");		        			
					}
				// Book downloaded or downloading
		        } else {

		        	// Playable content hides the sample button but keeps its space, and the action
		        	// button is tagged as play before updateViews runs.
		        	itemHolder.sampleButton.setVisibility(View.INVISIBLE);
					itemHolder.actionButton.setTag(R.id.contentId_tag,  itemHolder.contentId);

					itemHolder.actionButton.setTag(R.id.action_tag, "play");
		        	itemHolder.updateViews();
		        	
		        }
		        
		        // A requested download keeps the spinner set above.
		        if (status != DownloadStatus.DOWNLOAD_REQUESTED) {
		        	// This runs after updateViews, so these visibilities are what remain for every
		        	// status except a requested download.
		        	itemHolder.actionButton.setVisibility(View.VISIBLE);
		        	itemHolder.spinner.setVisibility(View.GONE);
		        }

	        	// In every local-content case, both buttons send their clicks to the fragment.
	        	itemHolder.actionButton.setOnClickListener(categoryFragment);

	        	itemHolder.sampleButton.setOnClickListener(categoryFragment);
            
	        }
        	// Book is being purchased or has been bought but not downloaded
            else if (
        			appSharedPrefs.getBoolean(rowData.get(c).contentId+".purchasing", false ) ||
        			appSharedPrefs.getBoolean(rowData.get(c).contentId+".purchased", false)) {

            	// With no local content but a purchasing or purchased flag set, a spinner replaces
            	// the action button, which is still tagged as play with the title, author and
            	// media type.
            	itemHolder.sampleButton.setVisibility(View.VISIBLE);
		        itemHolder.actionButton.setVisibility(View.GONE);
		        itemHolder.spinner.setVisibility(View.VISIBLE);
				itemHolder.actionButton.setTag(R.id.action_tag, "play");
		        itemHolder.updateViews();
				itemHolder.actionButton.setTag(R.id.contentId_tag, rowData.get(c).contentId);
				itemHolder.actionButton.setTag(R.id.content_name_tag, rowData.get(c).title);
				itemHolder.actionButton.setTag(R.id.author_name_tag, ContentUtils.concatAttributeList(rowData.get(c).author));
				itemHolder.actionButton.setTag(R.id.media_type_tag,  rowData.get(c).type);
				itemHolder.actionButton.setOnClickListener(categoryFragment);
				

				itemHolder.sampleButton.setTag(R.id.action_tag, "sample");
		        itemHolder.sampleButton.setTag(R.id.contentId_tag, rowData.get(c).contentId);
		        itemHolder.sampleButton.setTag(R.id.sampleUrl_tag, rowData.get(c).sampleUrl);
				itemHolder.sampleButton.setOnClickListener(categoryFragment);
				
				if (categoryFragment.sampleContentId.equals(itemHolder.contentId)) {
					itemHolder.sampleButton.setBackgroundResource(R.drawable.sample_button_playing_selector);
				} else {
					itemHolder.sampleButton.setBackgroundResource(R.drawable.sample_button_selector);
				}
		        

            // Not purchased and not downloaded (doesn't show as playable anywhere)
            } else {
    	        // Neither local nor flagged as bought: the action button is tagged buy and also
    	        // carries the sale price, and the sample button stays on offer.
    	        itemHolder.sampleButton.setVisibility(View.VISIBLE);
    	        itemHolder.actionButton.setVisibility(View.VISIBLE);
    	        itemHolder.spinner.setVisibility(View.GONE);
				itemHolder.actionButton.setTag(R.id.action_tag, "buy");
		        itemHolder.actionButton.setTag(R.id.contentId_tag, rowData.get(c).contentId);
		        itemHolder.actionButton.setTag(R.id.content_name_tag, rowData.get(c).title);
		        itemHolder.actionButton.setTag(R.id.author_name_tag, ContentUtils.concatAttributeList(rowData.get(c).author));
		        itemHolder.actionButton.setTag(R.id.media_type_tag,  rowData.get(c).type);
				itemHolder.actionButton.setTag(R.id.price_tag, rowData.get(c).salePrice);
				itemHolder.actionButton.setOnClickListener(categoryFragment);

				
				itemHolder.sampleButton.setTag(R.id.action_tag, "sample");
		        itemHolder.sampleButton.setTag(R.id.contentId_tag, rowData.get(c).contentId);
		        itemHolder.sampleButton.setTag(R.id.sampleUrl_tag, rowData.get(c).sampleUrl);
				itemHolder.sampleButton.setOnClickListener(categoryFragment);

				
				if (categoryFragment.sampleContentId.equals(itemHolder.contentId)) {
					itemHolder.sampleButton.setBackgroundResource(R.drawable.sample_button_playing_selector);
				} else {
					itemHolder.sampleButton.setBackgroundResource(R.drawable.sample_button_selector);
				}
		        
            }
            
		} // end for loop through columns
		
		return row;
	}
	
	
	/**
	 * Returns null when the id is absent, since getPosition gives -1 and getItem rejects it.
	 */
	public NookContent getContent(String contentId) {
		return getItem(getPosition(contentId));
	}

	public List<NookContent> getContent() {
		return mContent;
	}
	
	/*
	 * Each list row holds one row of grid cells, plus one extra row for the banner if there is one.
	 */
	@Override
	public int getCount() {
	    final int numColumns = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
	    		mContext.getResources().getInteger(R.integer.store_grid_size_portrait) :
	    		mContext.getResources().getInteger(R.integer.store_grid_size_landscape);

		// Rows are the item count divided by the column count, rounded up, plus one for a banner;
		// for example, 10 items in 4 columns give 3 rows, or 4 with a banner, and an empty list
		// gives 0, or 1 with a banner.
		int listItemCount = (int) Math.ceil((float) mContent.size() / numColumns);

		
		if (categoryFragment.bannerURL != null) listItemCount++;
		return listItemCount;
	}

	@Override
	public NookContent getItem(int position) {
		// Positions here index the flat item list, not list rows; an out-of-range position gives
		// null, which getView relies on to end a short last row.
		if (position >= 0 && position < mContent.size()) {
			return mContent.get(position);
		} else {
			return null;
		}
	}
	
	/**
	 * Linear scan that returns the first matching index, or -1 when there is none.
	 */
	public int getPosition(String contentId) {
		int p = -1;
		for (int c = 0; c < mContent.size(); c++) {
			if (mContent.get(c).contentId.equals(contentId)) {
				p = c;
				break;
			}
		}
		return p;
	}


	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int cat = CAT_ROW;
		// Only position 0 is the banner, and only when a banner URL is set.
		if (categoryFragment.bannerURL != null && position == 0) cat = CAT_BANNER;
		return cat;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    
		int viewType = getItemViewType(position);
	    
	    
	    if (viewType == CAT_BANNER) {
	    	StorePromoViewHolder promoHolder;
	        // A recycled view is reused only if its tag holds the holder for this view type;
	        // otherwise a fresh layout is inflated and tagged.
	        if (convertView != null && convertView.getTag() instanceof StorePromoViewHolder) {
	        	promoHolder = (StorePromoViewHolder) convertView.getTag();
	        } else {
	        	convertView = layoutInflater.inflate(R.layout.store_promo, null);
	        	promoHolder = new StorePromoViewHolder(mContext, convertView);
	            convertView.setTag(promoHolder);
	        }
	        // Download banner image
			NookAudio.picasso.load(categoryFragment.bannerURL).into(promoHolder.promoImage, null);
			promoHolder.promoText.setText(categoryFragment.bannerText);
			promoHolder.promoTitle.setText(categoryFragment.bannerTitle);

	    } else {
	    
		    StoreCategoryViewHolder holder;
	        // Try to reuse any content row views that have previously been inflated.
	        if (convertView != null && convertView.getTag() instanceof StoreCategoryViewHolder) {
	        	holder = (StoreCategoryViewHolder) convertView.getTag();
	        } else {
	        	convertView = layoutInflater.inflate(R.layout.store_category_row, null);
	        	holder = new StoreCategoryViewHolder(convertView);
	            convertView.setTag(holder);
	        }
	        // Hide name
	        holder.categoryHeader.setVisibility(View.GONE);
	        
	        // Check column count
			int numResults;
			// The column count follows the current orientation and is read again on each call, so
			// a rotation takes effect on the next rows.
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				numResults = mContext.getResources().getInteger(R.integer.store_grid_size_portrait);
			} else {
				numResults = mContext.getResources().getInteger(R.integer.store_grid_size_landscape);		
			}
	        
	        // The row's first item is the position times the column count, shifted back one row
	        // when the banner takes position 0; with 4 columns and a banner, position 2 covers
	        // items 4 to 7, and without a banner it covers items 8 to 11.
	        int itemPosition = position * numResults;
	        if (categoryFragment.bannerURL != null) {
	        	itemPosition = (position - 1) * numResults;
	        }
	        
			List<NookContent> contentList = new ArrayList<NookContent>();
	  		// Iterate through number of columns
	  		for (int c = 0; c < numResults; c++) {
	  			
	  			// Items past the end come back null and are left out, so getRow gets a shorter
	  			// list for the last row.
	  			NookContent content = getItem(itemPosition + c);
	  			if (content != null) {
					contentList.add(content);
	  			}
	  		}
	  		getRow(contentList, holder);
			
	    }
	    return convertView;
	}

    /**
     * Number of different layouts used when getView() is called.
     */
    @Override
    public int getViewTypeCount() {
        // Two types, banner and grid row, matching CAT_BANNER and CAT_ROW.
        return 2;
    }
	
	/**
	 * Swaps in a new list without notifying observers.
	 */
	public void setContent(List<NookContent> pContent){
		this.mContent = pContent;
	}

}
