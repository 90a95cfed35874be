/*
 * Shows the stored profiles in a list that ends with a "Create Profile" row, and lets the user
 * create, rename, delete or pick a profile. inflateView must run first: it inflates the layout,
 * creates the Handler and adapter, and wires every button. Each action finds the chosen profile
 * again by scanning the list for the item whose index equals mCurrentSelection. It then calls the
 * shared DCProfileManager, saves all profiles, reloads the adapter and refreshes the button states
 * through updateTableInterface. mListViewActive blocks list clicks while a newly created profile
 * waits for its name.
 */
package com.velvovan.dcgt.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.R;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.viewanim.actions.AlphaAction;
import com.velvovan.viewanim.actions.AnimViewManager;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ProfileViewController extends StandardViewController {
	
	protected ListView mListView;
	protected ProfileListAdapter mAdapter;
	
	protected TextView mDeleteLabel;
	
	/**
	 * Detached in inflateView and attached to this view again only by showDeleteView, so it works
	 * as an overlay shown on demand.
	 */
	protected ViewGroup mDeleteView;
	
	protected EditText mRenameTextField;
	
	protected Button mRenameButton;
	protected Button mDeleteButton;
	protected Button mSelectButton;
	protected Button mDeleteConfirmButton;
	protected Button mDeleteCancelButton;
	/**
	 * Inflated fresh by each startRename call, so it holds only the latest rename dialog's
	 * content.
	 */
	protected View mRenameView;
	/**
	 * Receives focus in endRename after the soft keyboard is hidden, so the rename field gives up
	 * focus.
	 */
	protected View mFocusSink;
	
	/**
	 * Holds a profile's index value, not a list position; each lookup compares it with
	 * DCProfile.index.
	 */
	protected int mCurrentSelection;

	/**
	 * False from createProfile until the rename dialog's OK or Enter handler sets it back; list
	 * clicks are ignored in between.
	 */
	protected boolean mListViewActive;
	
	/**
	 * Created in inflateView, so it posts to the thread that inflated the view; createProfile's
	 * Timer callback uses it to return to that thread.
	 */
	protected Handler mUIThreadHandler;
	
	public ProfileViewController(Context context)
	{
		super(context);
	}

	public ProfileViewController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProfileViewController(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public void inflateView()
	{
		mListViewActive = true;
		
		// Must exist before createProfile runs, because the timer callback posts startRename
		// through it.
		mUIThreadHandler = new Handler();
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);     

		inflater.inflate(GameSetting.AutoLayout("profileviewcontroller"), this);   

		// get references to the inflated views
	    mDeleteView = (ViewGroup) findViewById(R.id.ui_profile_deleteview);
	    mListView = (ListView) findViewById(R.id.ui_profile_listview);
	    
	    mDeleteLabel = (TextView) findViewById(R.id.ui_profile_delete_label);
	    mRenameButton = (Button) findViewById(R.id.ui_profile_rename_button);
	    mDeleteButton = (Button) findViewById(R.id.ui_profile_delete_button);
	    mSelectButton = (Button) findViewById(R.id.ui_profile_select_button);
	    
	    mDeleteConfirmButton = (Button) findViewById(R.id.ui_profile_erase_button);
	    mDeleteCancelButton = (Button) findViewById(R.id.ui_profile_cancel_button);
	    
	    mFocusSink = findViewById(R.id.ui_profile_focus_sink);
	    
	    // since delete view will be inserted on demand after user press delete button
	    // it need to be removed from the original parent
	    mDeleteView.setClickable(true);
	    ViewGroup parent = (ViewGroup)mDeleteView.getParent();
	    parent.removeView(mDeleteView);
	    
	    mAdapter = new ProfileListAdapter(getContext());
	    mListView.setAdapter(mAdapter);

		// Starts with the manager's current profile, so that row is highlighted by getView and the
		// buttons are enabled on first display.
		mCurrentSelection = DCProfileManager.sharedManager().getCurrentProfileIndex();
	    
	    // Clicking the "Create Profile" row creates a profile, which createProfile selects.
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
	    		if(mListViewActive)
	    		{
	    			playClickSound();
	    			// Resets each on-screen row to the plain selector, which clears the yellow
	    			// highlight getView gave the previous row; getChildCount only counts rows
	    			// currently on screen.
	    			for(int i=0; i<mListView.getChildCount(); i++)
	    			{
	    				mListView.getChildAt(i).setBackgroundDrawable(getContext().getResources().getDrawable(GameSetting.getDrawableByName("profilecellselector")));
	    			}
	    					
	    			TextView txtView = (TextView) arg1.findViewById(R.id.ui_profilecell_name);
	    			String name = txtView.getText().toString();
	    			// The pattern has no regex metacharacters, so this is true only when the whole
	    			// label equals "Create Profile"; the row is recognised by its shown text, not
	    			// by its item.
	    			if(name.matches("Create Profile"))
	    			{
	    				createProfile();
	    				return;
	    			}
	    					
	    			DCProfile profile = (DCProfile) mListView.getItemAtPosition(pos);

	    			if(profile == null){
	    				return;
	    			}
	    				
	    			// Stores the profile's index rather than pos, because the list order changes
	    			// whenever the adapter is reloaded.
	    			mCurrentSelection = profile.index;
	    				
	    			System.out.println(String.format("profile cell on click : %d",profile.index));
	    				
	    			arg1.setSelected(true);

	    			updateTableInterface();
	    		}
			}
	    });		
	    
	    updateTableInterface();
	    
	    InputFilter[] filters = new InputFilter[1];
	    // The base profileNameLengthLimit returns -1, so no filter is set here unless a subclass
	    // returns a positive limit.
	    if(profileNameLengthLimit()>0)
	    {
	        filters[0] = new InputFilter.LengthFilter(profileNameLengthLimit());
	        mRenameTextField.setFilters(filters);
	    }
	    
	    mRenameButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v)
	    	{
	    		renameOnClick();
	    	}
	    });

	    mDeleteButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v)
	    	{
	    		deleteOnClick();
	    	}
	    });
	    
	    mSelectButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v)
	    	{
	    		selectOnClick();
	    	}
	    });
	    
	    mDeleteConfirmButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v)
	    	{
	    		deleteConfirmOnClick();
	    	}
	    });
	    
	    mDeleteCancelButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v)
	    	{
	    		deleteCancelOnClick();
	    	}
	    });
	}
	
	/**
	 * Enables rename, delete and select only when a list item's index equals mCurrentSelection; a
	 * negative selection skips the scan. Example: selection 3 with items indexed 5 then 3 breaks
	 * at i=1 and enables all three buttons.
	 */
	protected void updateTableInterface()
	{
		DCProfile profile = null;
		
		if(mCurrentSelection >= 0)
		{
			for(int i=0; i < mListView.getCount(); i++)
			{
				profile = (DCProfile) mListView.getItemAtPosition(i);
			
				if(profile.index == mCurrentSelection)
				{
					break;
				}
				else
				{
					// Cleared on each miss so that finishing the loop without a match leaves null
					// instead of the last item.
					profile = null;
				}
			}
		}
		
		boolean haveSelection = (profile != null);
		
		// update button state
		mRenameButton.setEnabled(haveSelection);
		mDeleteButton.setEnabled(haveSelection);
		mSelectButton.setEnabled(haveSelection);
	}
	
	protected void createProfile()
	{
		playClickSound();
		DCProfile profile;
		
		// The new profile is saved and selected before the adapter reloads, so getView highlights
		// it and getPosition finds it in the rebuilt list.
		profile = DCProfileManager.sharedManager().createProfile();
		DCProfileManager.sharedManager().saveAllProfiles();
		mCurrentSelection = profile.index;

	    mAdapter.reload();
	    mListView.setSelection(mAdapter.getPosition(profile));
	    
		updateTableInterface();
		
		// Keeps list taps from changing mCurrentSelection before the rename dialog for the new
		// profile is answered.
		mListViewActive = false;		 
		
		// The task runs once after 200 ms on the Timer's own thread. It cancels the timer so that
		// thread ends, and it posts startRename to mUIThreadHandler because the dialog has to be
		// built on the UI thread.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			public void run()
			{
				t.cancel();
				mUIThreadHandler.post(new Runnable()
				{
				    public void run()
				    {
				        startRename();
				    }
				});
			}
		}, 200);
	}

	/**
	 * Finds the selected profile and, unless it is the "Create Profile" row, opens a
	 * non-cancelable dialog. The dialog's text field holds the current name, is capped at 14
	 * characters and selects all of its text on focus. OK and the Enter key run the same commit
	 * logic.
	 */
	protected void startRename()
	{
		DCProfile profile = null;
		
		for(int i=0; i < mListView.getCount(); i++)
		{
			profile = (DCProfile) mListView.getItemAtPosition(i);
		
			if(profile.index == mCurrentSelection)
			{
				break;
			}
			else
			{
				profile = null;
			}
		}
		
		if(profile != null)
		{
			if(!profile.name.matches("Create Profile"))
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				
				mRenameView = inflater.inflate(GameSetting.AutoLayout("profile_dialog"), null);
				mRenameTextField = (EditText) mRenameView.findViewById(R.id.ui_profile_edit_text);
				
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(14);
				mRenameTextField.setFilters(FilterArray);
				mRenameTextField.setText(profile.name);
				mRenameTextField.setSelectAllOnFocus(true);
	
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				
				String rename = "Enter New Name";
				builder.setMessage(rename);
	
				// Back cannot dismiss the dialog, so it closes only through the OK or Enter
				// handlers, which both restore mListViewActive.
				builder.setCancelable(false);
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
				     public void onClick(DialogInterface dialog, int id)
				     {
				    	 mListViewActive = true;
				    	 
				    	 String userName = mRenameTextField.getText().toString();
				    	 
				    	 DCProfile profile = null;

				    	 for(int i=0; i < mListView.getCount(); i++)
				    	 {
				    		 profile = (DCProfile) mListView.getItemAtPosition(i);
			
				    		 if(profile.index == mCurrentSelection)
				    		 {
				    			 break;
				    		 }
				    		 else
				    		 {
				    			 profile = null;
				    		 }
				    	 }
				    	 
				    	 if(profile != null)
				    	 {
				    		 // An empty entry is refused with a toast. If the stored name is also
				    		 // empty, the profile is removed and saved, so no profile is left
				    		 // without a name.
				    		 if(userName.length() == 0)
					         {
								 Toast lengthWarning = Toast.makeText(getContext(), "Failed. A non-empty profile name is required.", Toast.LENGTH_SHORT);
						         lengthWarning.show();

					             if(profile.name.length() == 0){
					            	 DCProfileManager.sharedManager().removeProfile(profile);
					            	 DCProfileManager.sharedManager().saveAllProfiles();
					                 mAdapter.reload();
					             }
					             dialog.dismiss();
					         }
					         else
					         {
					             // Saves the new name and timestamp; the change notification is
					             // sent only when the renamed profile is the manager's current
					             // one.
					             profile.name = userName;
					             profile.setLastUpdatedDateNow();
					             DCProfileManager.sharedManager().saveAllProfiles();

					             if (profile != null && profile.index == DCProfileManager.sharedManager().getCurrentProfileIndex()){
					            	 DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
					             }

					             // Reload is needed because the updated timestamp can move the
					             // profile in the date-sorted list.
					             mAdapter.reload();
					             updateTableInterface();
					             dialog.dismiss();
					         }
				    	 }
				     }
				});
				
				
				builder.setView(mRenameView);
				
				builder.setOnKeyListener(new DialogInterface.OnKeyListener(){

					// On key-down, Enter repeats the OK handler's commit and dismiss. Every path
					// returns false, so the event is never reported as consumed.
					public boolean onKey(
							DialogInterface dialog,
							int keyCode,
							KeyEvent event)
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
			                switch (keyCode){
			                    case KeyEvent.KEYCODE_ENTER:
			                    	mListViewActive = true;
							    	 
							    	 String userName = mRenameTextField.getText().toString();
							    	 
							    	 DCProfile profile = null;

							    	 for(int i=0; i < mListView.getCount(); i++)
							    	 {
							    		 profile = (DCProfile) mListView.getItemAtPosition(i);
						
							    		 if(profile.index == mCurrentSelection)
							    		 {
							    			 break;
							    		 }
							    		 else
							    		 {
							    			 profile = null;
							    		 }
							    	 }
							    	 
							    	 if(profile != null)
							    	 {
							    		 if(userName.length() == 0)
								         {
											 Toast lengthWarning = Toast.makeText(getContext(), "Failed. A non-empty profile name is required.", Toast.LENGTH_SHORT);
									         lengthWarning.show();

								             if(profile.name.length() == 0){
								            	 DCProfileManager.sharedManager().removeProfile(profile);
								            	 DCProfileManager.sharedManager().saveAllProfiles();
								                 mAdapter.reload();
								             }
								             dialog.dismiss();
								         }
								         else
								         {
								             profile.name = userName;
								             profile.setLastUpdatedDateNow();
								             DCProfileManager.sharedManager().saveAllProfiles();

								             if (profile != null && profile.index == DCProfileManager.sharedManager().getCurrentProfileIndex()){
								            	 DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
								             }

								             mAdapter.reload();
								             updateTableInterface();
								             dialog.dismiss();
								         }
							    	 }
			                        return false;
			                }
						}
						
						return false;
					}
					
				});
				
				builder.show();
			}
		}		
	}
	
	/**
	 * Writes the field's text to the selected profile and saves it. It then hides the soft
	 * keyboard for this view's window, moves focus to mFocusSink, animates mRenameView, detaches
	 * it and refreshes the buttons. Unlike the dialog handlers, it does not check for an empty
	 * name.
	 */
	protected void endRename()
	{
		DCProfile profile = null;
		
		for(int i=0; i < mListView.getCount(); i++)
		{
			profile = (DCProfile) mListView.getItemAtPosition(i);
		
			if(profile.index == mCurrentSelection)
			{
				break;
			}
			else
			{
				profile = null;
			}
		}
		
		if(profile != null)
		{
			profile.name = mRenameTextField.getText().toString();
			
			profile.setLastUpdatedDateNow();
			DCProfileManager.sharedManager().saveAllProfiles();
			if (profile != null && profile.index == DCProfileManager.sharedManager().getCurrentProfileIndex())
				DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
				
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    mgr.hideSoftInputFromWindow(getWindowToken(), 0);
		    mFocusSink.requestFocus();
			
		    AnimViewManager.sharedManager().addAnimView(mRenameView, AlphaAction.action(250, 1.0f, 0.0f));
		    mAdapter.reload();
		    removeView(mRenameView);
		    
			updateTableInterface();
		}
	}
	
	/**
	 * Length limit that inflateView applies to the rename field only when it is positive; -1 here
	 * means no filter from that step.
	 */
	protected int profileNameLengthLimit()
	{
		return -1;
	}
	
	/**
	 * For a real selected profile, attaches the delete overlay as the last child of this view so
	 * it draws above the rest. It fills the label from a format string with the profile's name and
	 * starts an alpha animation on the overlay.
	 */
	protected void showDeleteView()
	{
		DCProfile profile = null;
		
		for(int i=0; i < mListView.getCount(); i++)
		{
			profile = (DCProfile) mListView.getItemAtPosition(i);
		
			if(profile.index == mCurrentSelection)
			{
				break;
			}
			else
			{
				profile = null;
			}
		}
		
		if(profile != null)
		{
			if(!profile.name.matches("Create Profile"))
			{
				mDeleteView.setVisibility(View.VISIBLE);
				// Detached first because addView fails on a view that already has a parent, for
				// example when delete is pressed twice.
				if(mDeleteView.getParent() != null){
					removeView(mDeleteView);
				}
				addView(mDeleteView);
				
				mDeleteLabel.setText(getResources().getString(R.string.ui_profile_delete_format,profile.name));
				AnimViewManager.sharedManager().addAnimView(mDeleteView, AlphaAction.action(250, 0.0f, 1.0f));
			}
		}
	}
	
	protected void hideDeleteView()
	{
		// Calling this while the overlay is not attached does nothing.
		if(mDeleteView.getParent() != null){
			removeView(mDeleteView);
		}
	}
	
	protected void renameOnClick()
	{

		playClickSound();
		
		startRename();
	}
	
	protected void deleteOnClick()
	{
		playClickSound();
		
		showDeleteView();
	}

	/**
	 * Stamps the selected profile as updated, saves it and makes it the manager's current profile.
	 * It then finishes the hosting Activity when the context is one; with no selection it does
	 * nothing beyond the click sound.
	 */
	protected void selectOnClick()
	{
		playClickSound();
		
		DCProfile profile = null;
		
		for(int i=0; i < mListView.getCount(); i++)
		{
			profile = (DCProfile) mListView.getItemAtPosition(i);
		
			if(profile.index == mCurrentSelection)
			{
				break;
			}
			else
			{
				profile = null;
			}
		}
		
		if(profile != null)
		{
			profile.setLastUpdatedDateNow();
			DCProfileManager.sharedManager().saveAllProfiles();
			DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
			
			if(getContext() instanceof Activity)
			{
				((Activity) getContext()).finish();
			}
		}
	}
	
	/**
	 * Finishes the hosting Activity when the context is one; no listener in inflateView calls it.
	 */
	protected void closeOnClick()
	{
		playClickSound();
		
		if(getContext() instanceof Activity)
		{
			((Activity) getContext()).finish();
		}
	}

	protected void deleteConfirmOnClick()
	{
		playClickSound();
		
		DCProfile profile = null;
		
		for(int i=0; i < mListView.getCount(); i++)
		{
			profile = (DCProfile) mListView.getItemAtPosition(i);
		
			if(profile.index == mCurrentSelection)
			{
				break;
			}
			else
			{
				profile = null;
			}
		}
		
		if(profile != null)
		{
			// if the current profile gets deleted it is cancelled first
			if (profile.index == DCProfileManager.sharedManager().getCurrentProfileIndex())
				DCProfileManager.sharedManager().cancelCurrentProfile();
			
			DCProfileManager.sharedManager().removeProfile(profile);
			DCProfileManager.sharedManager().saveAllProfiles();
			
			// mCurrentSelection keeps the removed index, so updateTableInterface disables the
			// buttons unless a reloaded row still carries that index.
			mAdapter.reload();
			
			updateTableInterface();
		}
		
		// The overlay is hidden whether or not a profile was removed.
		hideDeleteView();
	}
	
	protected void deleteCancelOnClick()
	{
		playClickSound();
		
		hideDeleteView();
	}
	
	/**
	 * List contents: all profiles sorted by last-updated date, followed by a placeholder named
	 * "Create Profile" as the final item. The constructor and reload build exactly the same
	 * contents.
	 */
	public class ProfileListAdapter extends ArrayAdapter<DCProfile>
	{
		private TextView mDateLabel = (TextView) findViewById(R.id.ui_profilecell_date);
		
		public ProfileListAdapter(Context context)
		{
		    super(context, GameSetting.AutoLayout("profilecell"), R.id.ui_profilecell_name);
		    
	        Vector<DCProfile> v = DCProfileManager.sharedManager().getAllProfilesSortByLastUpdatedDate();

	        Iterator<DCProfile> iter = v.iterator();
	        
	        while (iter.hasNext())
	            add(iter.next());
	        
	        // The placeholder is never given to the manager; only its name marks it as the create
	        // row for the click handler, startRename and showDeleteView.
	        DCProfile dummy = new DCProfile();
            dummy.name = "Create Profile";
            add(dummy);      
		}

		/**
		 * Reuses convertView when given, otherwise inflates a profilecell row. Because recycled
		 * rows keep their old background, both branches set one: the row whose index equals
		 * mCurrentSelection gets the yellow bar and is marked selected, and every other row gets
		 * the selector.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;
			
			if (convertView != null)
				v = convertView;
			else
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			    v = inflater.inflate(GameSetting.getLayoutByName("profilecell"), parent, false);
			}
			
			TextView txtView = (TextView) v.findViewById(R.id.ui_profilecell_name);
			txtView.setText(getItem(position).toString());
			
			if (getItem(position).index == mCurrentSelection){
				v.setBackgroundDrawable(getContext().getResources().getDrawable(GameSetting.getDrawableByName("changeprofile_bar_yellow")));
				v.setSelected(true);
			}
			else{
				v.setBackgroundDrawable(getContext().getResources().getDrawable(GameSetting.getDrawableByName("profilecellselector")));		
			}
			
			return v;			
		}
		
		/**
		 * Clears and refills from the manager, so edits, deletions and new timestamps show in
		 * sorted order. The placeholder is appended again each time, so it always stays last.
		 */
		public void reload()
		{
			clear();
	    	
	    	Vector<DCProfile> v = DCProfileManager.sharedManager().getAllProfilesSortByLastUpdatedDate();
	    	Iterator<DCProfile> iter = v.iterator();
	    	
	    	while (iter.hasNext())
	    		add(iter.next());
	    	
	    	 DCProfile dummy = new DCProfile();
             dummy.name = "Create Profile";
             add(dummy);
		}
	
	}

}
