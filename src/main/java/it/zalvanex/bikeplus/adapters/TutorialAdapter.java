/*
 * Feeds a fragment pager with tutorial pages. The tutorial type given at construction sets the
 * page count and, for each position, the TutorialStatus that page shows. Each page is a
 * TutorialFragment that stores its status in its arguments and reads it back once its view exists.
 * It then fills the title, message and icon from the resource ids the status provides. Four
 * dashboard statuses also light one of four progress circles.
 */
package it.zalvanex.bikeplus.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.enumeratives.TutorialStatus;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Adapter utilizzato nei tutorial per la gestione dei fragment
 */
public class TutorialAdapter extends FragmentStatePagerAdapter {

	/**
	 * These are the values of the type passed to the constructor; getCount gives 7, 2 and 1 pages
	 * for them, and any other value gives 0 pages.
	 */
	public static final int TUTORIAL_TYPE_DASHBOARD = 1;
	public static final int TUTORIAL_TYPE_SLIDER = 2;
	public static final int TUTORIAL_TYPE_SLIDER_SUCCESS = 3;
	
	/** tipo di tutorial: slider, dashboard o esito brake **/
	private int tutorialType = 0;


	public TutorialAdapter(FragmentManager fm, int tutorialType) {
		super(fm);
		this.tutorialType = tutorialType;
	}

	/**
	 * Classe fragment per gestire ogni singolo tutorial; pubblica, statica e con il costruttore
	 * vuoto perché Android la ricrea dallo stato salvato, con lo status negli argomenti
	 */
	public static class TutorialFragment extends RoboFragment {

		/**
		 * onViewCreated replaces this with the value from the arguments, so the default only holds
		 * until then.
		 */
		private TutorialStatus status = TutorialStatus.DASHBOARD_FIRST_SCREEN;

		public TutorialFragment() {
		}

		/**
		 * Also keeps the status in the arguments bundle, because that bundle is restored with the
		 * fragment while the field is not.
		 */
		public TutorialFragment(TutorialStatus status) {
			this.status = status;
			Bundle args = new Bundle();
			args.putSerializable("status", status);
			setArguments(args);
		}
		
		@InjectView(R.id.tutoriallayout_framelayout)
		private FrameLayout frameLayout = null;
		@InjectView(R.id.tutoriallayout_icon)
		private ImageView icon = null;
		@InjectView(R.id.tutoriallayout_tutorial_title_lbl)
		private TextView titleLbl = null;
		@InjectView(R.id.tutoriallayout_tutorial_message_lbl)
		private TextView messageLbl = null;
		// circles
		@InjectView(R.id.tutorial_circles_layout)
		private LinearLayout circlesLayout = null;
		@InjectView(R.id.tutorial_circle1)
		private ImageView circle1 = null;
		@InjectView(R.id.tutorial_circle2)
		private ImageView circle2 = null;
		@InjectView(R.id.tutorial_circle3)
		private ImageView circle3 = null;
		@InjectView(R.id.tutorial_circle4)
		private ImageView circle4 = null;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.tutorial_layout, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// Views are injected here by hand once the view exists; the annotated fields are null
			// before this call.
			RoboGuice.getInjector(getActivity()).injectViewMembers(this);
			// The fragment must have arguments holding a status under "status"; the no-argument
			// constructor alone sets none.
			status = (TutorialStatus) getArguments().getSerializable("status");

			// compareTo on an enum returns 0 only for the same constant, so this is an identity
			// test.
			if (status.compareTo(TutorialStatus.DASHBOARD_RESET_KM) == 0) {
				Resources r = getActivity().getResources();
				// Converts 120 dp to pixels against the 160 dpi baseline; at densityDpi 320 this
				// gives 120 * 2.0 = 240 px of left padding.
				int px = (int) (120 * (r.getDisplayMetrics().densityDpi / 160f));
				frameLayout.setPadding(px, 0, 0, 0);
				frameLayout.requestLayout();
			}

			titleLbl.setText(getString(status.getTitleId()));
			messageLbl.setText(getString(status.getMessageId()));
			icon.setImageResource(status.getIconId());

			// Only the four dashboard button pages show the circle indicator, each marking its
			// place from 1 to 4; every other page hides it.
			if (status.compareTo(TutorialStatus.DASHBOARD_LOCK_BIKE) == 0) {
				setCircles(1);
			} else if (status.compareTo(TutorialStatus.DASHBOARD_DISPLAY_BTN) == 0) {
				setCircles(2);
			} else if (status.compareTo(TutorialStatus.DASHBOARD_INFO_BTN) == 0) {
				setCircles(3);
			} else if (status.compareTo(TutorialStatus.DASHBOARD_RESET_KM) == 0) {
				setCircles(4);
			} else {
				circlesLayout.setVisibility(View.GONE);
			}


			//set typeface
			Typeface tf = null;
			// The title uses the medium face and the message the book face, both loaded from the
			// app assets.
			tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ITCAvantGardeStd-Md.otf");
			titleLbl.setTypeface(tf);
			tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
			messageLbl.setTypeface(tf);
		}


		/**
		 * Turns on the circle whose index matches and turns off the other three; an index outside
		 * 1 to 4 leaves all four off.
		 */
		private void setCircles(int indexSelected) {
			circlesLayout.setVisibility(View.VISIBLE);
			circle1.setImageResource(indexSelected == 1 ? R.drawable.tutorial_circle_on : R.drawable.tutorial_circle_off);
			circle2.setImageResource(indexSelected == 2 ? R.drawable.tutorial_circle_on : R.drawable.tutorial_circle_off);
			circle3.setImageResource(indexSelected == 3 ? R.drawable.tutorial_circle_on : R.drawable.tutorial_circle_off);
			circle4.setImageResource(indexSelected == 4 ? R.drawable.tutorial_circle_on : R.drawable.tutorial_circle_off);
		}
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		// A position outside the type's range, or an unknown type, leaves the fragment null; the
		// success type returns the same page for any position.
		switch (tutorialType) {
		case TUTORIAL_TYPE_DASHBOARD :
			switch (position) {
			case 0 : 	
				fragment = new TutorialFragment(TutorialStatus.DASHBOARD_FIRST_SCREEN);
				break;
			case 1 : 	
				fragment = new TutorialFragment(TutorialStatus.DASHBOARD_DISCONNECT);
				break;
			case 2 : 	
				fragment = new TutorialFragment(TutorialStatus.DASHBOARD_LOCK_BIKE);
				break;
			case 3 : 	
				fragment = new TutorialFragment(TutorialStatus.DASHBOARD_DISPLAY_BTN);
				break;
			case 4 : 	
				fragment = new TutorialFragment(TutorialStatus.DASHBOARD_INFO_BTN);
				break;
			case 5 : 	
				fragment = new TutorialFragment(TutorialStatus.DASHBOARD_RESET_KM);
				break;
			case 6 : 	
				fragment = new TutorialFragment(TutorialStatus.DASHBOARD_ALMOST_DONE);
				break;
			}
			break;

		case TUTORIAL_TYPE_SLIDER :
			switch (position) {
			case 0 : 
				fragment = new TutorialFragment(TutorialStatus.SLIDER_EXPLANATION);
				break;
			case 1 : 
				fragment = new TutorialFragment(TutorialStatus.SLIDER_BRAKE);
				break;
			}
			break;
		case TUTORIAL_TYPE_SLIDER_SUCCESS :
			fragment = new TutorialFragment(TutorialStatus.SLIDER_SUCCESS);
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		
		// Stays 0 for an unknown type, so the pager then shows no pages.
		int count = 0;
		
		switch (tutorialType) {
		case TUTORIAL_TYPE_DASHBOARD :
			count = 7;
			break;
		case TUTORIAL_TYPE_SLIDER :
			count = 2;
			break;
		case TUTORIAL_TYPE_SLIDER_SUCCESS :
			count = 1;
		}
		
		return count;
	}

	@Override
	public int getItemPosition(Object object) {
		// The pager asks this for each existing fragment on notifyDataSetChanged; POSITION_NONE
		// makes it drop every one and rebuild it through getItem.
		return POSITION_NONE;
	}

}
