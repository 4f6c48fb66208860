/*
 * Hosts a store category screen: onCreate puts a PlayerFragment in the player container and a
 * CategoryFragment in the main content area, and the activity then forwards purchase and card
 * callbacks to that fragment. While resumed, it is registered with the shared playback engine, and
 * each playback state change rechecks the engine to show or hide the mini player. In search mode,
 * set by an extra or by a search intent, the action bar holds an expanded search view whose
 * submissions run searches in the fragment. The category field is set in onCreate, and the
 * callbacks that use it without a null check rely on that.
 */
package com.bn.nook.audio;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;

import butterknife.ButterKnife;

import com.bn.nook.util.NookSearchView;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;

public class CategoryActivity extends MiniPlayerActivity implements PurchaseListener, PlaybackListener, CardListener {
	
    private static final String TAG = "CategoryActivity";
    private PlayerFragment player;
    /**
     * Boxed flag read from the intent in onCreate; the menu callbacks unbox it, so it must be set
     * before they run.
     */
    private Boolean shouldSearch;
    /**
     * Search text taken from a search intent; it stays null for a normal launch.
     */
    private String launchQuery;
	
	private PlaybackEngine pbEngine;

	/**
	 * Filled by the view injector in onCreate and then handed to the base class as the main and
	 * player frames.
	 */
	FrameLayout contentFrame;
	FrameLayout playerFrame;
	CategoryFragment category;

    /**
     * Show or hide the mini player depending on whether anything is playing,
     * paused or preparing.
     */
    private void updateMiniPlayer() {
        // Preparing counts as active too, so the mini player appears before audio starts; if the
        // engine throws, the status is logged and the visibility is left as it was.
        try {
            if (pbEngine.isPlaying() || pbEngine.isPaused() || pbEngine.isPreparing()) {
                showMiniPlayer();
                
                // The fragment is told the new visibility; the null check covers callbacks that
                // arrive before the fragment exists.
                if (category != null)
                	category.miniPlayerVisible(true);
            } else {
                hideMiniPlayer();
                
                if (category != null)
                	category.miniPlayerVisible(false);
            }
        } catch (AudioEngineException e) {
            Log.e(TAG, "Error getting playback status.");
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The exit animation is set right after finish, which is when overridePendingTransition
        // affects the closing activity; below Jelly Bean the default transition is kept.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        // Views must be injected before the frames are handed to the base class, or both frames
        // would be null.
        ButterKnife.inject(this);
        setMainframe(contentFrame);
        setPlayerFrame(playerFrame);
        
        // onResume registers with this engine, so the reference must be set here in onCreate.
        pbEngine = NookAudio.audioEngine.getPlaybackEngine();
        
        player = new PlayerFragment();
        setPlayer(player);
		getFragmentManager().beginTransaction().add(R.id.playerContainer, player).commit();

        getSupportActionBar().setTitle(getIntent().getExtras().getString("com.bn.nook.audio.EXTRA_CATEGORY_NAME"));
        
        // A missing extra reads as false; getExtras() is expected to be non-null, since the line
        // above already reads the category name from it.
        shouldSearch = getIntent().getExtras().getBoolean("com.bn.nook.audio.EXTRA_INITIATE_SEARCH");

        Bundle args = getIntent().getExtras();
      	Intent intent = getIntent();
      	
      	// Assume this is a search callback
        if (Intent.ACTION_SEARCH.equals(intent.getAction())||"com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
        	// A search intent overrides the extra: the query is kept for the menu, and the flag is
        	// written into the bundle given to the fragment so the fragment also reads it as true.
        	launchQuery = intent.getStringExtra("query");
        	shouldSearch = true;
    		args.putBoolean("com.bn.nook.audio.EXTRA_INITIATE_SEARCH", shouldSearch);
        }
        
        category = new CategoryFragment();
        category.setArguments(args);
        // replace rather than add keeps a single category fragment in the content area.
        getSupportFragmentManager().beginTransaction().replace(R.id.bigContent, category).commit();

    }
	
	// If there is a query, enter it into the search box
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Search mode gets the search menu with an expanded search view wired to the fragment;
	    // otherwise the plain action bar menu is inflated.
	    if (shouldSearch) {
	        getMenuInflater().inflate(R.menu.search_actionbar_menu, menu);
	
	        MenuItem searchItem = menu.findItem(R.id.action_search);
	        NookSearchView searchView = (NookSearchView) MenuItemCompat.getActionView(searchItem);
	        
			searchView.setQueryHint("Search Title, Author, Keyword");
			searchView.setIconifiedByDefault(false);
			searchView.setIconified(false);
			
			category.searchView = searchView;
			
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Each submit reloads the fragment's list, passing 10 and 1 with its current
					// sort and order; returning true marks the query as handled by this listener.
					category.loadSearchList(query, 10, 1, category.sort, category.order);
					return true;
				}
			
				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing alone does not search.
					return false;
				}
			});
			searchView.setOnSearchClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view){}
			});
	
	        // The listener is attached before this, so setQuery with submit set to true sends the
	        // launch query through onQueryTextSubmit at once.
	        if (launchQuery != null) {
	            searchView.setQuery(launchQuery, true);
	        }
	    } else {
	        getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		}
		return true;
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        // Home closes the screen, using the slide animation set in finish.
        if (item.getItemId() == android.R.id.home) {
        	finish();
        } else {
            // Outside search mode, any other item opens a new instance of this activity in search
            // mode, with only the search extra; the item is then also passed to the base class,
            // whose result is returned.
            if (!shouldSearch) {
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.putExtra("com.bn.nook.audio.EXTRA_INITIATE_SEARCH", true);
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        			startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
        		} else {
        			startActivity(intent);
        		}
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    

    @Override
    protected void onPause() {
        super.onPause();
        // Registration spans onResume to onPause, so playback callbacks reach this activity only
        // while it is in the foreground.
        pbEngine.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pbEngine.register(this);
    }

    @Override
    public void purchaseFailed(String contentId, final String message) {
        // Purchase events are passed straight to the category fragment.
        category.purchaseFailed(contentId, message);
    }

	@Override
	public void purchaseStarted(String contentId, String title) {
		category.purchaseStarted(contentId, title);		
	}

	@Override
	public void purchaseSuccess(String contentId, String title, String promoType) {
		category.purchaseSuccess(contentId, title, promoType);		
	}

	@Override
	public void playbackFailed(String contentId, int errorCode, String message) {
		// Each playback state change rechecks the engine rather than relying on the event alone.
		updateMiniPlayer();
	}

	@Override
	public void playbackPaused(String contentId) {
		updateMiniPlayer();
	}

	@Override
	public void playbackPreparing(String contentId, int partNumber, int chapterNumber) {
		updateMiniPlayer();
	}

	/**
	 * Progress and seek events do not change the mini player, so they are ignored.
	 */
	@Override
	public void playbackProgressUpdate(String contentId, int partNumber, int chapterNumber, int duration, int position, int buffered) {
		
	}

	@Override
	public void playbackStarted(String contentId, Integer partNumber, Integer chapterNumber) {
		updateMiniPlayer();
	}

	@Override
	public void playbackStopped(String contentId) {
		updateMiniPlayer();
	}

	@Override
	public void seekComplete(String contentId) {
	}

	@Override
	public void playbackComplete(String contentId) {
        Content book;
        try {
            book = new ContentUtils().getContent(pbEngine.getCurrentContent(),true);
        
	        
	        // Did we just finish the book?
	        Chapter lastChapter = book.chapters.get(book.chapters.size()-1);
	        // Both part and chapter must match the last chapter in the list, compared with equals;
	        // for example, with a last chapter of part 2 chapter 14, finishing part 2 chapter 14
	        // closes the player, while finishing part 1 chapter 14 leaves it open.
	        if (lastChapter.chapterNumber.equals(pbEngine.getCurrentChapter()) && lastChapter.partNumber.equals(pbEngine.getCurrentPart())) {
	        	collapsePlayer();
	    		// Hiding waits 500 ms after the collapse starts.
	    		uiHandler.postDelayed(hidePlayer, 500);
	            updateMiniPlayer();
	        }
    	} catch (AudioEngineException e) {
			e.printStackTrace();
    	}
	}

	@Override
	void playerPlayed() {
		// When the full player starts, any sample running in the fragment is stopped.
		category.stopSample();
	}

	@Override
	public void cardAdded() {
		// Card events go straight to the fragment.
		category.cardAdded();
	}

	@Override
	public void cardUpdated() {
		category.cardUpdated();
	}
	
}
