/*
 * Provides the settings screen for the call limit: two seek bars set the outgoing and incoming
 * limits, three check boxes toggle speaker handling and redial per direction, and one button
 * starts or stops the limiting service. Every control writes its value to the "call" preferences
 * as soon as it changes, and onCreateView reads them back, so the screen reopens as it was left.
 * The button label doubles as the saved run state, where "Stop" means limiting is active and the
 * controls are locked. A click sends the current settings to ForegroundService as intent extras
 * counted in seconds.
 */
package luffy2712.limitcalltime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CallFragment extends Fragment{

	TextView txtIn, txtOut;
	/**
	 * sbprogress1 belongs to the outgoing bar and sbprogress2 to the incoming bar, both in
	 * 10-second steps; the minute and second pairs are only their split for display.
	 */
	int minute1, second1, minute2, second2 , sbprogress1, sbprogress2;
	SeekBar sbIn, sbOut;
	CheckBox cbSpeaker, cbRedialIn, cbRedialOut;
	/**
	 * Mirror the three check boxes so the click handler can send them without reading the views.
	 */
	boolean cbin, cbspeak ,cbout;
	private AdView mAdView;
	SharedPreferences prefs;
	Button btnOK;
	String txButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		prefs = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE);
		// Default outgoing limit is 59 steps (590 s); default incoming is 0, which the service
		// treats as no incoming limit.
		sbprogress1 = prefs.getInt("sb1", 59);
		sbprogress2 = prefs.getInt("sb2", 0);
		cbout = prefs.getBoolean("cbout", false);
		cbin = prefs.getBoolean("cbin", false);
		cbspeak = prefs.getBoolean("cbspeak", true);
		// The saved label is the run state restored on reopening, so it must stay exactly "Start"
		// or "Stop" for the checks below to match.
		txButton = prefs.getString("txButton", "Start");
	
		getArguments().getInt("position");
		getResources().getStringArray(R.array.countries);		
		View v = inflater.inflate(R.layout.call_activity, container, false);
		
		mAdView = (AdView) v.findViewById(R.id.ad_view1);
		AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .build();
		mAdView.loadAd(adRequest);
		
		cbRedialIn = (CheckBox) v.findViewById(R.id.cbRedialIn);
		cbRedialOut = (CheckBox) v.findViewById(R.id.cbRedialOut);
		cbSpeaker = (CheckBox) v.findViewById(R.id.cbSpeaker);	
		cbSpeaker.setChecked(cbspeak);
		cbRedialIn.setChecked(cbin);
		cbRedialOut.setChecked(cbout);
		txtOut = (TextView) v.findViewById(R.id.txtOut);
		txtIn = (TextView) v.findViewById(R.id.txtIn);
		sbOut = (SeekBar) v.findViewById(R.id.sbOut);
		sbIn = (SeekBar) v.findViewById(R.id.sbIn);
		btnOK = (Button) v.findViewById(R.id.btnOK);
		btnOK.setText(txButton);
		
		// each seek bar step is 10 seconds
		minute1 = (sbprogress1*10)%3600/60;
		second1 = (sbprogress1*10)%60;
		// Worked example: 59 steps gives 590 s, 590 % 3600 / 60 = 9 and 590 % 60 = 50, so "9:50".
		// Seconds are not zero-padded, so 60 steps shows "10:0".
		txtOut.setText(minute1 + ":" + second1);
		minute2 = (sbprogress2*10)%3600/60;
		second2 = (sbprogress2*10)%60;
		txtIn.setText(minute2 + ":" + second2);
		// The maximum is set before the progress because setProgress clamps to the current
		// maximum. 180 steps is 1800 s, shown as "30:0", so the % 3600 above never trims anything.
		sbOut.setMax(180);
		sbOut.setProgress(sbprogress1);
		sbIn.setMax(180);
		sbIn.setProgress(sbprogress2);
		
		// The listeners are attached only after the initial setProgress calls, so restoring saved
		// values does not write them back. Each change, including every step of a drag, is
		// committed synchronously under "sb1".
		sbOut.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				sbprogress1 = progress;
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE).edit();
				editor.putInt("sb1", sbprogress1);
				editor.commit();
				minute1 = (sbprogress1*10)%3600/60;
				second1 = (sbprogress1*10)%60;
				txtOut.setText(minute1 + ":" + second1);	
			}
		});
		// Same handling for the incoming bar, stored under "sb2" and shown in txtIn.
		sbIn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			
				sbprogress2 = progress;
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE).edit();
				editor.putInt("sb2", sbprogress2);
				editor.commit();
				minute2 = (sbprogress2*10)%3600/60;
				second2 = (sbprogress2*10)%60;
				txtIn.setText(minute2 + ":" + second2);		
			}
		});
		// As with the bars, the check box listeners are attached after setChecked, so only user
		// changes are persisted.
		cbSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				cbspeak = isChecked;
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE).edit();
				editor.putBoolean("cbspeak", cbspeak);
				editor.commit();
			}
		});
		cbRedialOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cbout = isChecked;
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE).edit();
				editor.putBoolean("cbout", cbout);
				editor.commit();
			}
		});
		cbRedialIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cbin = isChecked;
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE).edit();
				editor.putBoolean("cbin", cbin);
				editor.commit();
			}
		});
		
		// Locks every setting while limiting runs, so the screen matches the values already sent
		// to the service. A label other than "Start" or "Stop" leaves the views in their layout
		// state.
		if(txButton.equals("Stop")){
			cbSpeaker.setEnabled(false);
			cbRedialIn.setEnabled(false);
			cbRedialOut.setEnabled(false);
			sbOut.setEnabled(false);
			sbIn.setEnabled(false);
		}else if(txButton.equals("Start")){
			cbSpeaker.setEnabled(true);
			cbRedialIn.setEnabled(true);
			cbRedialOut.setEnabled(true);
			sbOut.setEnabled(true);
			sbIn.setEnabled(true);
		}
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// ForegroundServiceFake is sent the start action first and the stop action as the
				// last step of the click, bracketing the toggle. Its static flag is set to match
				// each time.
				Intent serviceFake = new Intent(getActivity(), ForegroundServiceFake.class);
		        serviceFake.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
		        ForegroundServiceFake.IS_SERVICE_RUNNING = true;
		        getActivity().startService(serviceFake);
				Intent service = new Intent(getActivity(), ForegroundService.class);
				
				// The static flag, not the label, picks start or stop. It is set here, before
				// startService, and the service never changes it.
				if(ForegroundService.IS_SERVICE_RUNNING == false){
					service.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
					ForegroundService.IS_SERVICE_RUNNING = true;
					// Limits go out in seconds: 59 steps becomes 590.
					service.putExtra("out", sbprogress1*10);
					service.putExtra("in", sbprogress2*10);
					service.putExtra("cbout", cbout);
					service.putExtra("cbin", cbin);
					service.putExtra("cbspeak", cbspeak);
					// The new label is persisted so a recreated fragment restores both the text
					// and the locked state.
					txButton = "Stop";
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE).edit();
					editor.putString("txButton", txButton);
					editor.commit();
					btnOK.setText(txButton);
				}else{
					service.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
					ForegroundService.IS_SERVICE_RUNNING = false;
					txButton = "Start";
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("call", getActivity().MODE_PRIVATE).edit();
					editor.putString("txButton", txButton);
					editor.commit();
					btnOK.setText(txButton);
				}
				// One startService call delivers either action, and the service branches on it.
				getActivity().startService(service);
				if(txButton.equals("Stop")){
					cbSpeaker.setEnabled(false);
					cbRedialIn.setEnabled(false);
					cbRedialOut.setEnabled(false);
					sbOut.setEnabled(false);
					sbIn.setEnabled(false);
				}else if(txButton.equals("Start")){
					cbSpeaker.setEnabled(true);
					cbRedialIn.setEnabled(true);
					cbRedialOut.setEnabled(true);
					sbOut.setEnabled(true);
					sbIn.setEnabled(true);
				}
				serviceFake.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
		        ForegroundServiceFake.IS_SERVICE_RUNNING = false;
		        getActivity().startService(serviceFake);
			}
		});
		return v;
	}
}
