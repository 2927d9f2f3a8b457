/*
 * Fills a caller's LinearLayout with an AdMob banner when the ad switch in CommonData is on, and
 * hides the layout otherwise. ShowAD stores the activity that ShowAdmobAD later needs to build the
 * banner, so the banner path must go through ShowAD.
 */
package com.dorvivia.g.ad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvivia.g.applock2.CommonData;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * 广告模块
 * 
 */
public class ADModel {
	
	public static final int GOOGLE_AD = 0;
	public static final int ADMOB_AD  = 1;
	
	private Activity context= null;
	
	public ADModel(){
		
	}
	
	private Boolean CanADOn(){
		return CommonData.AD_TURN_ON;		
	}
	
	private Boolean GetTestMode(){
		return CommonData.TEST_MODE;
	}
	
	public void ShowAD(Activity context, LinearLayout adView, int ADType){
		if( CanADOn() ){
			this.context = context;
			
			switch (ADType) {
			case ADModel.GOOGLE_AD:
				// GOOGLE_AD adds nothing and leaves the layout visible.
				break;
			case ADModel.ADMOB_AD:
				ShowAdmobAD(adView);
				break;
			}
			
		}else{
			adView.setVisibility(View.GONE);
		}
	}

	
	private void ShowAdmobAD(LinearLayout adView ){
		//广告开启时显示广告
		if( CanADOn() ){
			//创建AD
			AdView AdmobView = new AdView(this.context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			// Initiate a generic request to load it with an ad
			adView.addView(AdmobView);
			AdRequest adRequest = new com.google.ads.AdRequest();
			// Test mode and keywords come from CommonData, so the request follows the app-wide ad
			// settings.
			adRequest.setTesting(GetTestMode());
			adRequest.setKeywords(CommonData.ADMOB_KEYWORDS);
			AdmobView.loadAd(adRequest);
		}else{
			adView.setVisibility(View.GONE);
		}
	}
		

}
