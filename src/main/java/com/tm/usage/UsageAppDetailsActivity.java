/*
 * Shows a list of per-application traffic summaries and can open on a given package or expand a
 * given row. onCreate() sets up the list and click handling and reads the position and toggle
 * extras; onResume() either relaunches the screen after starting the service when no monitor
 * exists, or builds the adapter from freshly updated summaries. The adapter field is shared by the
 * click listener, the posted toggle runnable and onResume(), and is null until onResume() builds
 * it. A package or display name passed under PKG_NAME picks the row selected shortly after the
 * list is shown.
 */
package com.tm.usage;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tm.gui.Footerbar;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMFeedback;
import com.tm.monitoring.TMMonitor;
import com.tm.tracing.AppTraceSummary;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.List;

public class UsageAppDetailsActivity extends ListActivity {

     /** Tag for logging */
     private static final String TAG = "RO.Monitor";
	
     public static String APP_START = "StartViewManageMonitor";
     /**
      * Intent extra key whose value is matched against both the package name and the display name
      * of each summary.
      */
     public final static String PKG_NAME = "PKG_NAME";

	 private UsageAppDetails_ArrayAdapter adapter;
     protected ListView m_listView;
     protected AlertDialog mResetDialog;
     protected AlertDialog infoDialog;
     /**
      * Row index from the "position" extra, 0 when absent, used by the toggle runnable.
      */
     private int focus_position;
     /**
      * From the "toogle" extra; when true, the row at focus_position is toggled once the list is
      * ready.
      */
     private boolean btoogle;
     Footerbar footerbar;


     /** Called when the activity is first created. */
     @Override
     public void onCreate(final Bundle savedInstanceState) {

          super.onCreate(savedInstanceState);
          // Must come before setContentView, since window features cannot be requested after the
          // content is set.
          this.requestWindowFeature(Window.FEATURE_NO_TITLE);

          try {
               setContentView(R.layout.activity_usage_app_detail);
	    
               footerbar = Footerbar.getInstance(this);
               footerbar.addFooterbar();
	      
               m_listView = getListView();
               m_listView.setTextFilterEnabled(true);
               m_listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
               m_listView.setDividerHeight(0);
               // Rows do not take focus, so clicks reach the list's item listener.
               m_listView.setItemsCanFocus(false); 
               m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
               m_listView.setSelector(getResources().getDrawable(android.R.color.transparent));



               // Receive the intent
               final Intent intent = getIntent();
               focus_position = intent.getIntExtra("position", 0);
               btoogle = intent.getBooleanExtra("toogle", false);

               m_listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View view, int position, long id) {

                         // Toggling changes the item's state in place, and notifyDataSetChanged
                         // redraws the rows to show it.
                         AppTraceSummary item = adapter.getItem(position);

                         item.toogle();
                         adapter.notifyDataSetChanged();
                    }
               });


               if (btoogle) {
                    // Posted to the list's message queue so scrolling and toggling happen after
                    // onCreate returns rather than during it.
                    m_listView.post(new Runnable() {
                         @Override
                         public void run() {
                              // Without a monitor onResume set no adapter and relaunched the screen.
                              if (adapter == null) return;
                              m_listView.smoothScrollToPosition(focus_position);
                              AppTraceSummary focusedItem = adapter.getItem(focus_position);
                              focusedItem.toogle();
                              adapter.notifyDataSetChanged();

                         }
                    });
               }


          } catch (Exception e) {
               LOG.stackTrace(TAG, e);
          }
     }



     @Override
     public void onResume() {
	    
          try {
               super.onResume();
	       
               TMCoreMediator tmCore = TMCoreMediator.getInstance();
               TMMonitor monitor = TMCoreMediator.getMonitor();

               // Without a monitor there is no data to show, so the service is started and the
               // activity is launched again with the same extras, and this instance gets no
               // adapter and finishes.
               if (monitor == null) {
                    tmCore.startServiceIfRequired();
                    Intent intent = new Intent(getApplicationContext(), getClass());
                    intent.putExtras(getIntent());
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    try {
                         getApplicationContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {}
                    finish();
               } else {
		
		    // Summaries are refreshed before being read so the list reflects current counters.
		    tmCore.updateAppTraceSummaries();
                    final List<AppTraceSummary> summary = tmCore.getAppTraceSummaries();
                    TMFeedback tmf = tmCore.getFeedback();
		    adapter = new UsageAppDetails_ArrayAdapter( getApplicationContext(), 
								R.layout.elem_usage_app_item, 
								summary, 
								tmf);
		    
                    setListAdapter(adapter);

                    Intent startIntent = getIntent();
                    String pkgName = startIntent.getStringExtra(PKG_NAME);
                    // If PKG_NAME is absent, index stays 0; if no row matches, the loop ends with
                    // index equal to the list size.
                    int index = 0;
                    if (pkgName != null) {
                         for(index = 0; index < summary.size(); index++) {
                              AppTraceSummary entry = summary.get(index);
                              String pkgnametmp = entry.getPackageName();
                              String nametmp = entry.getDisplayName();
                              if ( (pkgnametmp != null && pkgnametmp.equals( pkgName )) 
				   || (nametmp != null && nametmp.equals( pkgName )) ) { 
                                   break;
                              }
                         }
                    }
                    // Falls back to the first row when nothing matched, e.g. 5 summaries and no
                    // match gives index 5, so row 0 is selected.
                    final int list_position = (index < summary.size()) ? index : 0;
                    final ListView lst = getListView();
                    // Selection is delayed 100 ms so it runs after the list has had time to take
                    // the new adapter.
                    lst.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                              setSelection(list_position);
                         }
                    }, 100);
                    
               }

          } catch (Exception e) {
               // Any failure in this step is only logged, leaving the screen without an adapter if
               // it happened before setListAdapter.
               LOG.stackTrace(TAG, e);
          }
     }
     
     @Override
     public void onDestroy() {
	    
          super.onDestroy();
	
          LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() ended");
     }
     
     @Override
     public void onPause() {
	    
          super.onPause();
          LOG.dd(TAG, getClass().getSimpleName() + ".onPause() started");
     }
}
