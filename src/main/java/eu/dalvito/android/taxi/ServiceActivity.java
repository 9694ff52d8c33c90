/*
 * Shows one service's details, ratings and comments, and lets the user call it, toggle it as a
 * favorite, rate it and post a comment. onCreate looks the service up in DataStore by the id
 * passed in the intent, picks a taxi or drink layout, and fills it from a semicolon-separated
 * params string. The global rating and the comment list load on worker threads and are applied
 * through the uiThreadCallback handler. Button clicks from both the main layout and the comment
 * dialog go to the single onClick. A rating is saved locally at once, then sent to the server on a
 * worker thread, and after that the displayed ratings are refreshed.
 */
package eu.dalvito.android.taxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.dalvito.android.taxi.adapters.CommentsAdapter;
import eu.dalvito.android.taxi.dto.Comment;
import eu.dalvito.android.taxi.dto.Service;
import eu.dalvito.android.taxi.helpers.FavoritesHelper;
import eu.dalvito.android.taxi.helpers.RatingsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Shows all data relevant to a service.
 * Start it by putting String extras containing an ID of 
 * service you want to display and extra with key EXTRA_KEY_SERVICE_ID.
 */
public class ServiceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, RatingBar.OnRatingBarChangeListener {
	
	/**
	 * Created in onCreate on the main thread; worker threads post all view changes through it.
	 */
	private Handler uiThreadCallback;
	
	/**
	 * When putting extra to intent, its key has to be EXTRA_KEY_SERVICE_ID.
	 */
	public static final String EXTRA_KEY_SERVICE_ID="locationid";
	/**
	 * Resolved once in onCreate and used by every later click, rating and refresh.
	 */
	private Service service;
	private CommentsAdapter commentsAdapter;
	/**
	 * Created only by the add-comment button; btnSend and btnCancel use it, and those buttons
	 * exist only inside this dialog.
	 */
	private Dialog ratingDialog;
	
	/**
	 * Starts empty so the adapter has a list; refreshServiceComments later replaces the whole list
	 * with the loaded one.
	 */
	private List<Comment> comments = new ArrayList<Comment>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		uiThreadCallback = new Handler();
		Bundle b = getIntent().getExtras();
		// The caller must put the service id under EXTRA_KEY_SERVICE_ID.
		String serviceId = b.getString(EXTRA_KEY_SERVICE_ID);
		service = DataStore.getInstance().getData(this).findServiceById(serviceId);
		
		String serviceType = service.getType();
		// Taxi params hold at least three ';' tokens: get-in price, price per km and waiting
		// price, e.g. "40;28;6"; with fewer tokens nextToken throws NoSuchElementException.
		if(GlobalSettings.SERVICE_TYPE_TAXI.equals(serviceType)){
			setContentView(R.layout.service_t);
			
			//nastavit nazev spolecnosti
			((TextView)findViewById(R.id.txtCompanyName)).setText(service.getCompany().getName());
			
			StringTokenizer st = new StringTokenizer(service.getParams(),";");
			final String getIn = st.nextToken();
			final String km = st.nextToken();
			final String waiting = st.nextToken();
			
			//nastavit getin, cena za km jizdy, cena za cekani
			((TextView)findViewById(R.id.txtGetIn)).setText(getResources().getText(R.string.getin)+": "+getIn+" "+getResources().getText(R.string.czk));
			((TextView)findViewById(R.id.txtKilometer)).setText(getResources().getText(R.string.ride)+": "+km+" "+getResources().getText(R.string.czkkm));
			((TextView)findViewById(R.id.txtWaiting)).setText(getResources().getText(R.string.waiting)+": "+waiting+" "+getResources().getText(R.string.czkm));			
			
			//nastavit platnost
			((TextView)findViewById(R.id.txtValidity)).setText(getResources().getText(R.string.validity)+": "+service.getValidity());
			
			//nastavit telefonni cislo
			((TextView)findViewById(R.id.txtPhone)).setText(service.getCompany().getPhone());
			
			//nastavit web
			((TextView)findViewById(R.id.txtWWW)).setText(service.getCompany().getWeb());
		}else if(GlobalSettings.SERVICE_TYPE_DRINK.equals(serviceType)){
			setContentView(R.layout.service_d);
			
			//nastavit nazev spolecnosti
			((TextView)findViewById(R.id.txtCompanyName)).setText(service.getCompany().getName());
			
			// Drink params need five tokens: the first three match the taxi case, the fourth is
			// skipped and the fifth is the minimum, e.g. "40;28;6;x;200" gives minimum "200".
			StringTokenizer st = new StringTokenizer(service.getParams(),";");
			final String getIn = st.nextToken();
			final String km = st.nextToken();
			final String waiting = st.nextToken();
			st.nextToken(); //ctvrty parametr se nezobrazuje
			final String minimum = st.nextToken();

			//nastavit getin, cena za km jizdy, cena za cekani
			((TextView)findViewById(R.id.txtGetIn)).setText(getResources().getText(R.string.getin)+": "+getIn+" "+getResources().getText(R.string.czk));
			((TextView)findViewById(R.id.txtKilometer)).setText(getResources().getText(R.string.ride)+": "+km+" "+getResources().getText(R.string.czkkm));
			((TextView)findViewById(R.id.txtWaiting)).setText(getResources().getText(R.string.waiting)+": "+waiting+" "+getResources().getText(R.string.czkm));
			//nastavit minimum
			((TextView)findViewById(R.id.txtMinimum)).setText(getResources().getText(R.string.minimum)+": "+minimum+" "+getResources().getText(R.string.czk));
			
			//nastavit platnost
			((TextView)findViewById(R.id.txtValidity)).setText(getResources().getText(R.string.validity)+": "+service.getValidity());
			
			//nastavit telefonni cislo
			((TextView)findViewById(R.id.txtPhone)).setText(service.getCompany().getPhone());
			
			//nastavit web
			((TextView)findViewById(R.id.txtWWW)).setText(service.getCompany().getWeb());
			
			// A minimum of exactly "0" hides the line; INVISIBLE keeps the space it takes in the
			// layout.
			if("0".equals(minimum))
				((TextView)findViewById(R.id.txtMinimum)).setVisibility(View.INVISIBLE);
			else
				((TextView)findViewById(R.id.txtMinimum)).setVisibility(View.VISIBLE);
		}
		((RatingBar)findViewById(R.id.ratMyRating)).setRating(RatingsHelper.getMyRatingForServiceLocal(this, service));

		// The adapter is given the empty list now; refreshServiceComments fills it later.
		commentsAdapter = new CommentsAdapter(this,comments);
		
		ListView lv = (ListView)findViewById(R.id.comments_list);
		lv.setAdapter(commentsAdapter);
		lv.setOnItemClickListener(this);

	    ((Button)findViewById(R.id.btnCall)).setOnClickListener(this);
	    ((Button)findViewById(R.id.btnAddtoFavorites)).setOnClickListener(this);
	    ((Button)findViewById(R.id.btnAddComment)).setOnClickListener(this);
	    ((RatingBar)findViewById(R.id.ratMyRating)).setOnRatingBarChangeListener(this);
	    
	    // The favorites label is set now; the comments and global rating fill in later from worker
	    // threads.
	    refreshAddtoFavoritesButton();
	    refreshServiceComments();
	    refreshRating();
	    
	    // Delayed by 10 ms so the scroll reset runs after the first layout pass instead of being
	    // undone by it.
	    uiThreadCallback.postDelayed(new Runnable(){
			public void run() {
				ScrollView sv = (ScrollView)findViewById(R.id.scrlPage);
				sv.scrollTo(0, 0);
			}
	    },10);
	}
	
	private void refreshRating(){
		new Thread(new Runnable() {
			public void run() {
				// Global rating is loaded on the worker thread; only the view update is posted to
				// the UI thread.
				final double rating = RatingsHelper.getServiceGlobalRating(ServiceActivity.this, service);
				uiThreadCallback.post(new Runnable(){
					public void run() {
				        ((RatingBar)findViewById(R.id.rating)).setRating((float)rating);
				        ((RatingBar)findViewById(R.id.ratMyRating)).setRating(RatingsHelper.getMyRatingForServiceLocal(ServiceActivity.this, service));
					}
				});
			}
		}).start();
	}
	
	private void refreshServiceComments(){
		
		new Thread(new Runnable() {
			public void run() {
				// The field is replaced on the worker thread, and the posted runnable then reads
				// it on the UI thread.
				comments = RatingsHelper.getServiceComments(getApplicationContext(), service);
				
				uiThreadCallback.post(new Runnable() {
					public void run() {

						commentsAdapter.setComments(comments);
						commentsAdapter.notifyDataSetChanged();

						((TextView)findViewById(R.id.lblNumberOfComments)).setText(getResources().getText(R.string.comments_count)+": "+comments.size());
						
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						//vyska radku 55 dip v pixelech displeje
						int itemHeight = (int)(55 * metrics.density);
						
						// Screens exactly 240 pixels wide use a fixed 42-pixel row instead.
						if(metrics.widthPixels == 240){
							itemHeight=42;
						}

						LinearLayout ll = (LinearLayout)findViewById(R.id.commentsLayout);
						// The comment area is sized to hold every row inside the outer ScrollView:
						// 4 comments at 82 px gives 328 px.
						ll.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, comments.size()*itemHeight));

						ScrollView sv = (ScrollView)findViewById(R.id.scrlPage);
						sv.scrollTo(0, 0);
					}
				});
			}
		}).start();
	}
	
	public void onClick(View v) {
		if(v.getId() == R.id.btnCall){
			
			try{
				//otevrit telefonni aplikaci a prirazenim cisla do url provest hovor
				Intent intent = new Intent(Intent.ACTION_CALL);
				// ACTION_CALL places the call directly; any exception, for example one about the
				// calling permission, is only printed.
				intent.setData(Uri.parse("tel:"+service.getCompany().getPhone()));
				startActivity(intent);
			}catch(Exception e){e.printStackTrace();}
		}else if(v.getId() == R.id.btnAddtoFavorites){
			
			// The button works as a toggle: one press adds the service and the next removes it,
			// and the label is refreshed after each change.
			boolean present = FavoritesHelper.hasService(this, this.service);
			
			if(!present){
				//pridat do oblibenych
				FavoritesHelper.addService(this, this.service);
				Toast.makeText(this, getResources().getText(R.string.service_added_to_favorites), Toast.LENGTH_SHORT).show();
				refreshAddtoFavoritesButton();
			}else{
				//odebrat z oblibenych
				FavoritesHelper.removeService(this, this.service);
				Toast.makeText(this, getResources().getText(R.string.service_removed_from_favorites), Toast.LENGTH_SHORT).show();
				refreshAddtoFavoritesButton();
			}
		}else if(v.getId() == R.id.btnAddComment){
			
			ratingDialog = new Dialog(this); 
			ratingDialog.setTitle(R.string.add_comment);
			ratingDialog.setContentView(R.layout.comment_dialog);
	        ((RatingBar)ratingDialog.findViewById(R.id.rtnDialogRate)).setRating(RatingsHelper.getMyRatingForServiceLocal(this, service));
		    
		    Button buttonOK = (Button)ratingDialog.findViewById(R.id.btnSend);
		    Button buttonCancel = (Button)ratingDialog.findViewById(R.id.btnCancel);
		    
		    // The activity also listens to the dialog's buttons, so their clicks come back into
		    // this method as btnSend and btnCancel.
		    buttonOK.setOnClickListener(this);
		    buttonCancel.setOnClickListener(this);
		    
		    ratingDialog.show();
		}else if(v.getId() == R.id.btnSend){
			System.out.println("Send Rating...");
			final String comment = ((TextView)ratingDialog.findViewById(R.id.txtDialogComment)).getText().toString().trim();
			
			// Dismissing the dialog does not destroy its views, so the rating bar can still be
			// read below.
			ratingDialog.dismiss();
			// An empty or whitespace-only comment sends nothing, and the dialog's rating is
			// dropped as well.
			if(comment.length()>0){
				final float rating = ((RatingBar)ratingDialog.findViewById(R.id.rtnDialogRate)).getRating();
				
				//persist rating
				saveRating(service, (int)rating);
				
				//save comment
			    new Thread(new Runnable(){
			    	public void run(){
			    		// Publishing runs on the worker thread; only the toast and the refresh are
			    		// posted to the UI thread.
			    		boolean result = RatingsHelper.publishComment(ServiceActivity.this, service,comment, (int)rating);
			    		if(result){
				    		uiThreadCallback.post(new Runnable(){
				    			public void run(){
				    				Toast.makeText(ServiceActivity.this, getResources().getText(R.string.comment_sent), Toast.LENGTH_SHORT).show();
				    				// After a successful post, the comments are loaded again so
				    				// the new one appears.
				    				refreshServiceComments();
				    			}
				    		});
			    		}else{
				    		uiThreadCallback.post(new Runnable(){
			    				public void run(){
			    					Toast.makeText(ServiceActivity.this, getResources().getText(R.string.comment_send_error), Toast.LENGTH_SHORT).show();
				    			}
				    		});
			    		}
			    	}
			    }).start();
			}
		}else if(v.getId() == R.id.btnCancel){
			ratingDialog.dismiss();
		}
	}
	
	private void refreshAddtoFavoritesButton(){
		boolean present = FavoritesHelper.hasService(this, this.service);
		if(present){
			((Button)findViewById(R.id.btnAddtoFavorites)).setText(R.string.remove_from_favorites);
		}else{
			((Button)findViewById(R.id.btnAddtoFavorites)).setText(R.string.add_to_favorites);
		}
	}
	
	/**
	 * Saves rating at local persistent storage and makes all need to tell
	 * remote web service about it.
	 */
	private void saveRating(final Service service, final int rating){
		// The local save happens first, so the rating bar can show the new value at once; the
		// server call and the refresh then run on a worker thread.
		RatingsHelper.setMyRatingForServiceLocal(this, service, rating);
	    //nejak rict serveru o ratingu
	    new Thread(new Runnable(){
	    	public void run(){
	    		RatingsHelper.setMyRatingForServiceRemote(ServiceActivity.this, service, rating);
	    		refreshRating();
	    	}
	    }).start();
	}


	/**
	 * Tapping a comment does nothing.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	}


	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Only changes made by the user are saved; the setRating calls in onCreate and
		// refreshRating pass fromUser false, so they do not save again or start a new refresh.
		if(fromUser)
			saveRating(service, (int)rating);
	}
}
