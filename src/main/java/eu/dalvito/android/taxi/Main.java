/*
 * Startup screen that decides whether to use saved data or download new data, then loads it and
 * opens the locations screen. onCreate reads the saved version; if both the version file and data
 * file exist, a worker thread fetches the remote version and a posted runnable compares the two,
 * offering a download only when the remote one is higher. Otherwise a dialog offers the first
 * download. downloadDataAndStart saves the gzip data and version into private files, and
 * finishAndStartApp loads DataStore on a worker thread before starting LocationsActivity. All
 * worker threads reach the UI only through the shared uiThreadCallback handler.
 */
package eu.dalvito.android.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.TextView;

import eu.dalvito.android.taxi.helpers.NetworkDataLoader;
import eu.dalvito.android.taxi.helpers.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

/**
 * Startovni trida - bud data ze site stahne a ulozi, nebo si je precte ze souboru
 * a vytvori objekt DataStore ktery si drzi v pameti.
 */
public class Main extends Activity {
	
	/**
	 * Created on the main thread in onCreate, so runnables posted to it from worker threads run on
	 * the UI thread; it must exist before setStatusText is called.
	 */
	Handler uiThreadCallback;
	
	
	
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Has to be created before setStatusText below, which posts through this handler.
        uiThreadCallback = new Handler();
        
        setContentView(R.layout.main);
        System.out.println("Starting...");
        
        setStatusText(R.string.initializing);
        
        // First line of the saved version file, or null when that file cannot be opened.
        final String localVersion = getLocalVersion();
        
        // Both the version file and the data file are needed to skip the no-data dialog; if either
        // is missing, the user must download or quit.
        if(localVersion!=null && isDatafilePresented()){
        	//verzi ze site zjistit mimo UI vlakno, dialog pak ukazat na UI vlakne
        	new Thread(new Runnable() {
        		public void run() {
        			// Network fetch runs here, off the UI thread; a null result means the remote
        			// version could not be read.
        			final String netVersion = NetworkDataLoader.getPage("http://data.example/android/taxi/data.version", "UTF-8", null);
        			uiThreadCallback.post(new Runnable() {
        				public void run() {
        					try {
        						if(netVersion != null){
						        	// Versions are compared as numbers, not strings: local "1.2"
						        	// against remote "1.10" gives 1.2 < 1.1, which is false, so no
						        	// download is offered.
						        	if(Double.parseDouble(localVersion)<Double.parseDouble(netVersion)){
						        		//data na siti jsou novejsi
						        		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						        		builder.setTitle(R.string.new_data);
						        		builder.setIcon(R.drawable.icon);
						        		builder.setMessage(R.string.new_data_message);
						        		builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												downloadDataAndStart();
											}
						        		});
						        		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Declining the update keeps the existing saved data
												// and starts with it.
												finishAndStartApp();
											}
						        		});
						        		builder.show();
						        	}else{
						        		//lokalni verze je aktualni
						        		finishAndStartApp();
						        	}
        						}else{
        							//verzi ze site se nepodarilo zjistit
        							finishAndStartApp();
        						}
        					} catch (NumberFormatException e) {
        						//verze neni cislo, jako by se ji nepodarilo zjistit
        						finishAndStartApp();
        					}
        				}
        			});
        		}
        	}).start();
        }else{
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.no_data);
    		builder.setIcon(R.drawable.icon);
    		builder.setMessage(R.string.no_data_message);
    		builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadDataAndStart();
				}
    		});
    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Without saved data, declining the download closes the activity and the app
					// does not start.
					finish();
				}
    		});
    		builder.show();
        }
    }
    
    /**
     * Checks for the data file by opening and closing it; any IOException, including a missing
     * file, gives false.
     */
    private boolean isDatafilePresented(){
    	try{
    		openFileInput("data.dat").close();
    	}catch(IOException e){
    		return false;
    	}
    	return true;
    }
    
    /**
     * Can be called from worker threads because the text change is posted to the UI thread through
     * the handler.
     */
    private void setStatusText(final int resid){
    	uiThreadCallback.post(new Runnable() {
			public void run() {
				TextView statusText = (TextView) findViewById(R.id.txtStatusText);
				statusText.setText(resid);
			}
    	});
    }
    
    private void downloadDataAndStart(){
		new Thread(new Runnable() {
			public void run() {
				setStatusText(R.string.downloading);
				//stahnout data.xml.gz, data.version
		    	
		    	InputStream version = NetworkDataLoader.getPageInputStream("http://data.example/android/taxi/data.version", "UTF-8", null);
		    	InputStream data = null;
		    	
		    	if(version!=null)
		    		data = NetworkDataLoader.getPageInputStreamGZIP("http://data.example/android/taxi/data.xml.gz", "UTF-8", null);
		    	
		    	if(data!=null && version!=null){
		    		setStatusText(R.string.saving);
		    		try {
		    			//ulozit data a version do interniho prostoru
		    			OutputStream fos = openFileOutput("data.dat", MODE_PRIVATE);
		    			Util.copyStreamToStream(data, fos);
		    			fos.close();
		    			data.close();
		    			
		    			fos = openFileOutput("data.version", MODE_PRIVATE);
		    			Util.copyStreamToStream(version, fos);
		    			fos.close();
		    			version.close();
		    			//finish & start
						finishAndStartApp();
						// Returning skips the finish() below, because finishAndStartApp finishes
						// the activity itself.
						return;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Reached only when saving threw an exception; the activity closes without
					// starting the app.
					finish();
				}else{
					uiThreadCallback.post(new Runnable() {
						public void run(){
					    	new AlertDialog.Builder(Main.this)
		                   .setNeutralButton(android.R.string.ok, new
		                		DialogInterface.OnClickListener() {
									// After a failed download, the app still starts if an older
									// data file is present; otherwise it closes.
									public void onClick(DialogInterface dialog,
											int which) {
										//pokud jsou data stazena a ulozena
										if(isDatafilePresented()){
											//spustit aplikaci, jsou data nejake
											finishAndStartApp();
										}else{
											finish();
										}
									}
		                        })
		                   .setMessage(R.string.cannot_download)
		                   .show();
						}
					});
				}
			}
		}).start();
    }
    
    /**
     * Loading runs on a worker thread; LocationsActivity starts only if DataStore.loadData
     * succeeds, but this activity finishes either way.
     */
    private void finishAndStartApp(){
    	if(isDatafilePresented()){
    		// spustit skutecne aplikaci
    		new Thread(new Runnable() {
				public void run() {
					setStatusText(R.string.loading);
					
					 // nacist data - dataStore
					System.out.println("Loading data from the disk..."+new Date());
					try {
						DataStore.loadData(Main.this);
						startActivity(new Intent(Main.this, LocationsActivity.class));
					} catch (IOException e) {
						e.printStackTrace();
					}
					finish();
				}
    		}).start();
    		
    	}else{
    		finish();
    	}
    }
    
    /**
     * Returns null when the file cannot be opened; an empty file also gives null from readLine.
     */
    private String getLocalVersion(){
    	String result;
    	try {
			InputStream is = openFileInput("data.version");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			result = br.readLine();
			is.close();
		} catch (IOException e) {
			result = null;
		}
    	return result;
    }
    
    /**
	 * Vraci string s informacema o zarizeni a tedy i unikatni id uzivatele
	 * (device;product;id;board;android id)
	 */
	public static String getDeviceInfo(Context ctx){
		// Format is device;product;id;board;android id, joined with semicolons.
		String uid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return Build.DEVICE+";"+Build.PRODUCT+";"+Build.ID+";"+Build.BOARD+";"+uid;
	}
	
	/**
	 * Vraci android device id
	 */
	public static final String getUID(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
