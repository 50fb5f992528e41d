/*
 * Shows the help screen: it inflates the help layout and loads a banner ad into it, asking for
 * test ads on the emulator. It keeps no state and sets no listeners.
 */
package luffy2712.limitcalltime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HelpFragment extends Fragment{
	
	private AdView mAdView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		getArguments().getInt("position");
		getResources().getStringArray(R.array.countries);

		View v = inflater.inflate(R.layout.help, container, false);
				
		mAdView = (AdView) v.findViewById(R.id.ad_view3);
		AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .build();
		mAdView.loadAd(adRequest);
		
		return v;
	}
}
