/*
 * Shows an exit dialog that puts one ad view, chosen by the index that AdsManager reports, into a
 * placeholder frame, and calls its ExitListener when the right button is pressed. setGlobalAds
 * must be called before the view is created, and onExit before the button is pressed, because
 * neither field is checked for null.
 */
package com.dorrorix.from4shared.aku;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.dorrorix.from4shared.R;
import com.dorrorix.from4shared.selamanya.AdsHelper;

public class ExitDialogFragment extends DialogFragment {

	private ExitListener exitListener;
	private AdsManager globalAds;

	
	public void onExit(ExitListener exitListener) {
		this.exitListener = exitListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The no-title feature has to be requested before the dialog's content is set, so it is
		// done here, straight after the dialog is built.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.kiarghcbnv, container);
		
		FrameLayout frameLayout = view.findViewById(R.id.fl_adplaceholder);
		TextView exitInfo = view.findViewById(R.id.exitInfo);
		Button buttonRight = view.findViewById(R.id.buttonRight);

		// Any value other than 0, 1 or 2 adds no ad and leaves exitInfo at its layout's
		// visibility.
		int adActive = globalAds.getAdActive();

		if(adActive == 0){ // AdMob
			GoogleAds googleLibs = globalAds.getGoogleLibs();
			NativeExpressAdView nativeAd = googleLibs.getNative();

			exitInfo.setVisibility(View.GONE);
			setLayout(frameLayout, nativeAd);
		} else if(adActive == 1){ // Facebook

			FacebookAds facebookLibs = globalAds.getFacebookLibs();
			View nativeAd = facebookLibs.getNativeView();

			exitInfo.setVisibility(View.GONE);
			setLayout(frameLayout, nativeAd);

		} else if(adActive == 2){ // StartApp

			AdsHelper startAppLibs = globalAds.getStartAppLibs();
			View nativeAd = startAppLibs.getBanner3D();

			exitInfo.setVisibility(View.VISIBLE);
			setLayout(frameLayout, nativeAd);

		}

		buttonRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog closes and the listener runs only when showInterstitial returns
				// false; otherwise the dialog stays open.
				if(!globalAds.showInterstitial()){ dismiss(); exitListener.onExit(); }

			}

		});
		
		return view;
		
	}
	
	
	public void setGlobalAds(AdsManager globalAds){
		this.globalAds = globalAds;
	}
	
	
	/**
	 * Empties the frame, then detaches the ad view from any earlier parent, since a view can have
	 * only one parent and addView throws if it already has one. A null view leaves the frame
	 * empty.
	 */
	private void setLayout(FrameLayout frameLayout, View adView){
		
		frameLayout.removeAllViews();
		if (adView != null) {
			if (adView.getParent() != null) { ((ViewGroup) adView.getParent()).removeView(adView); }
			frameLayout.addView(adView);
		}
		
	}
	
	
	public interface ExitListener{
		void onExit();
	}
	
}
