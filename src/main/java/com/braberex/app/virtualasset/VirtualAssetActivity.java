/*
 * Shows the user's mining balance and session state, animating a tractor while a session runs.
 * onCreate asks for location, then initApp loads the user from the local database, builds both
 * timers and fetches the miner record from the cloud, and setMinerInfo decides from its timestamps
 * whether a session is active. While active, a 100 ms timer slides the tractor across the screen
 * and a 1 s timer counts down the remaining time and adds the per-second rate to the shown
 * balance; both restart themselves in onFinish until stopMining cancels and nulls them. Check-in
 * sends the last known location to the cloud and reapplies the returned record.
 */
package com.braberex.app.virtualasset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braberex.api.handler.API;
import com.braberex.app.DatabaseAccess;
import com.braberex.app.R;
import com.braberex.app.UserLocation;
import com.braberex.model.Miner;
import com.braberex.model.MinerCheckin;
import com.braberex.model.Positioning;
import com.braberex.model.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Set;

public class VirtualAssetActivity extends AppCompatActivity implements View.OnClickListener {
	private ImageView va_tractor,va_topsign_tractor;
	private TextView virtual_asset_mining_amount_txt,va_checkin_btn;
	/**
	 * Tractor's horizontal position in pixels: it grows by 10 per mining tick and wraps to -160
	 * once past the screen width.
	 */
	private int x=0;
	private DatabaseAccess dbAccess;
	private API cloudAPI;
	private User user;
	private CountDownTimer miningTimer, remainingTimer;
	private Miner miner;
	/**
	 * Earning per second, derived in setMinerInfo from the daily rate and the team bonus.
	 */
	private double ratePerSeconde;
	/**
	 * Balance shown while mining, kept unrounded; showRemainingTime adds a second's rate to it.
	 */
	private double minedBalance;
	/**
	 * Set while a session runs; checkinOnCloudToMine does nothing while it is true.
	 */
	private boolean isMining;
	private DecimalFormat decimalFormat;
	/**
	 * Remaining session time, set by startCountTime and stepped down once per second by
	 * showRemainingTime.
	 */
	private int currHour,currMinute,currSeconds;
	/**
	 * Last fix delivered by UserLocation; it stays null until the callback fires, and check-in
	 * then reports a position error.
	 */
	private Location location;
	/**
	 * Taken from the miner record; differences are divided by 1000 to get seconds.
	 */
	private long checkinTimestamp, expireTimestamp, currentTimestamp;
    /**
     * Request code that onRequestPermissionsResult matches before retrying the location fetch.
     */
    private int MY_PERMISSIONS_REQUEST_LOCATION = 44;


    public static void open(Context context) {
        Intent intent = new Intent(context, VirtualAssetActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeLocationManager();
        this.setContentView(R.layout.activity_virtual_asset);
        final ImageButton goToProviousBt =  findViewById(R.id.va_goToProviousBt);
     
        goToProviousBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               finish();
			}
		});
        findViewById(R.id.va_mining_team_btn).setOnClickListener(this);
        findViewById(R.id.va_trading_btn).setOnClickListener(this);
        findViewById(R.id.va_asset_btn).setOnClickListener(this);

        this.va_tractor=this.findViewById(R.id.va_tractor);
        this.va_topsign_tractor=this.findViewById(R.id.va_topsign_tractor);
        // Kept hidden until resetTractor shows it while mining is stopped.
        this.va_topsign_tractor.setVisibility(View.INVISIBLE);
        this.virtual_asset_mining_amount_txt=this.findViewById(R.id.va_mining_amount_txt);
        this.va_checkin_btn=this.findViewById(R.id.va_checkin_btn);

        // initApp must run first, since setMinerInfo reads the miner record and decimalFormat it
        // sets up.
        this.initApp();
        this.setMinerInfo();	    
    }
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    
	/**
	 * Posts to the UI thread so it can be called off it; the timers are stopped before the screen
	 * closes.
	 */
	public void closeCurrentPage(){
        runOnUiThread(new Runnable(){
            public void run(){
            	stopMining();
                finish();
            }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timers restart themselves, so they run on after the screen unless cancelled here.
		stopMining();
	}
	
	public void initApp(){
		this.cloudAPI = new API();	
		this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());
		this.user = this.dbAccess.getUser();
		
		// Balances are rounded up to four decimals for display, so 0.12341 shows as 0.1235.
		decimalFormat = new DecimalFormat("#.####");
        decimalFormat.setRoundingMode(RoundingMode.CEILING);
		
		
        this.initMiningTimer();
        this.initRemainingTimer();	        
        
        this.miner=this.cloudAPI.getMinerInforFromCloud(this.user);
	}

	private void initRemainingTimer() {
		// Lasts 100000000 ms with 1 s ticks, and onFinish starts it again, so it ticks every
		// second until cancelled.
		remainingTimer = new CountDownTimer(100000000, 1000) {
		    public void onTick(long millisUntilFinished) {
		    	showRemainingTime();
		    }
		    public void onFinish() {
				remainingTimer.start();
		    }
		 };
	}

	private void initMiningTimer() {
		// A 1 s life with 100 ms ticks, restarted on finish, moves the tractor 10 px about ten
		// times a second without a break.
		miningTimer = new CountDownTimer(1000, 100) {
		    public void onTick(long millisUntilFinished) {
		    	x=x+10;
		    	va_tractor.setX(x);
		    	// On a 1080 px wide screen, x reaches 1090, then jumps to -160 so the tractor
		    	// re-enters from the left.
		    	if( x>getScreenWidth()){
		    		x=-160;
		    	}
		    }
		    public void onFinish() {
		    	miningTimer.start(); 
		    }
		 };
	}

	@Override
	public void onClick(View v) {
		this.user.getUuid();
		switch (v.getId()) {
			case R.id.va_trading_btn:
				TradeActivity.open(this);
	
				break;
			case R.id.va_mining_team_btn:
                try {
                    MinerTeamActivity.open(this);
                }catch(Exception ex){
                    ex.printStackTrace();
                }

				break;
			case R.id.va_asset_btn:
				AssetActivity.open(this);
				break;
		}    
	}
	/**
	 * Empty timestamp strings become 0. A session counts as active only when the check-in
	 * timestamp is present and expiry is not before the current time. The rate is dailyRate × (1 +
	 * teamRate × members / 100) / 86400; for a daily rate of 8.64, a team rate of 5 and 2 members,
	 * that is 8.64 × 1.1 / 86400 = 0.00011 per second.
	 */
	public void setMinerInfo(){
		 if(this.miner!=null){
			 if(!this.miner.getCheckInTimestamp().trim().equals("")){
			 checkinTimestamp = Long.parseLong(this.miner.getCheckInTimestamp());
			 }else{
				 checkinTimestamp = 0;
			 }
			 if(!this.miner.getExpireTimestamp().trim().equals("")){
			 expireTimestamp = Long.parseLong(this.miner.getExpireTimestamp());
			 }else{
				 expireTimestamp = 0;
			 }
			 currentTimestamp = Long.parseLong(this.miner.getCurrentTimestamp());
			 this.ratePerSeconde=this.miner.getDailyRate()*(1+(this.miner.getTeamRate()*this.miner.getTotalCheckInMembers())/100.00)/(24*60*60);
			 this.ratePerSeconde =  this.ratePerSeconde * 100000 / 100000;
			 if(this.miner.getCheckInTimestamp()==null || this.miner.getCheckInTimestamp().equals("")||expireTimestamp<currentTimestamp){
				 stopMining();
			     va_checkin_btn.setText(this.getApplicationContext().getString(R.string.miner_checkin));
			     this.virtual_asset_mining_amount_txt.setText(decimalFormat.format(this.miner.getBalance()));
			 }else{
				 // The elapsed time is whole seconds, because the long division truncates: 90500
				 // ms adds 90 seconds' worth of rate.
				 minedBalance = this.miner.getBalance().doubleValue()+ (this.ratePerSeconde* ((currentTimestamp-checkinTimestamp)/1000));
				 this.virtual_asset_mining_amount_txt.setText(decimalFormat.format(minedBalance));
				 this.startMining();
				}
		 }else{
			    // With no miner record, a zero balance and the check-in label are shown.
			    this.virtual_asset_mining_amount_txt.setText(decimalFormat.format(0));
			    this.stopMining();
			    va_checkin_btn.setText(this.getApplicationContext().getString(R.string.miner_checkin));
		 }
	}
	/**
	 * Nulling the timers tells startMining to rebuild them; resetTractor then parks the tractor
	 * and shows the sign.
	 */
	public void stopMining(){
		if(miningTimer!=null){
			   miningTimer.cancel();
			   miningTimer=null;
		   }
		   if(remainingTimer!=null){
			   remainingTimer.cancel();
			   remainingTimer=null;
		   }
		   isMining=false;
		   this.resetTractor();
	}
	/**
	 * startCountTime runs first so the countdown has values before the first tick; if either timer
	 * was nulled by stopMining, both are rebuilt.
	 */
	public void startMining(){
		   this.startCountTime();
		   if(miningTimer==null || remainingTimer==null){
			   this.initMiningTimer();
			   this.initRemainingTimer();
		   }
		   miningTimer.start();
		   remainingTimer.start();
		   isMining=true;
		   this.va_topsign_tractor.setVisibility(View.INVISIBLE);
		   Set<Thread> threads = Thread.getAllStackTraces().keySet();
		   for (Thread t : threads) {
		      String name = t.getName();
		      Log.i("Thread name: ",name);
		   }
		   System.out.println("done");
	}
	/**
	 * Ignored while mining. A check-in needs a known location; a null reply shows a failure
	 * dialog, while a record restarts the display through setMinerInfo.
	 */
	public void checkinOnCloudToMine(View view){
		if(!this.isMining){
			Positioning position = this.getCurrentPosition();
			if(position.getLatitude()==null || position.getLongitude()==null){
				this.showMessageDialog(this.getApplicationContext().getString(R.string.warning), this.getApplicationContext().getString(R.string.fetch_user_curr_position_error));
			}else{
		    	MinerCheckin minerCheckin=new MinerCheckin();
		    	minerCheckin.setMinerID(this.user.getUuid());
		    	minerCheckin.setLatitude(position.getLatitude());
		    	minerCheckin.setLongitude(position.getLongitude());
		    	this.miner=this.cloudAPI.checkinOnCloud(minerCheckin);
		    	if(this.miner==null){
		    		this.showMessageDialog(this.getApplicationContext().getString(R.string.warning), this.getApplicationContext().getString(R.string.failedmessage));
		    	}else{
		    		 this.setMinerInfo();
		    	}	    	   
			}

		}
	}
	private void showMessageDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title).setMessage(message).
	            setPositiveButton("OK",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}	
				}
	            ).create().show();
	}
	/**
	 * Without a location both coordinates stay null, which check-in treats as an error; new
	 * BigDecimal(double) keeps the exact binary value.
	 */
	public Positioning getCurrentPosition(){
		Positioning position=new Positioning();
	   	if(this.location!=null){
		   	position.setLatitude(new BigDecimal(location.getLatitude()));
		   	position.setLongitude(new BigDecimal(location.getLongitude()));
	   	}
	   	return position;
    }
	/**
	 * Permission is only checked on API 21 and up; a request is made only when both fine and
	 * coarse location are denied, otherwise the location fetch starts at once.
	 */
	private void initializeLocationManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Ask the user for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            } else {
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult(){
                    @Override
                    public void gotLocation(Location location) {
                       VirtualAssetActivity.this.location=location;
                    }
                };
                UserLocation myLocation = new UserLocation(this.getApplicationContext());
                myLocation.getLocation(this, locationResult);
            }
        }
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either location permission granted: fetch the location that check-in needs.
        for (int result : grantResults) {
            // The first granted result for this request code retries the fetch and stops the loop.
            if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && result == PackageManager.PERMISSION_GRANTED) {
                initializeLocationManager();
                return;
            }
        }
    }

    /**
     * Splits the time left into hours, minutes and seconds: 3725000 ms left gives 3725 s, which is
     * 1:2:5. When expiry is not after the current time, it starts at 23:59:59.
     */
    public void startCountTime(){
		if(expireTimestamp<=currentTimestamp){
			 this.currHour=23;
			 this.currMinute=59;
			 this.currSeconds=59;
		}else{
			int time=(int) ((expireTimestamp-currentTimestamp)/1000);
			this.currHour=time/3600;
			this.currMinute=(time-(3600*this.currHour))/60;
			this.currSeconds=time-(3600*this.currHour)-(60*this.currMinute);
		}
	}
    /**
     * Runs once a second. Seconds count down, a zero second borrows a minute, and 0:0 borrows an
     * hour, so after 0:0:0 the hour turns -1 and the next tick stops mining.
     */
    public void showRemainingTime(){
		 if((this.currMinute<=0 && this.currSeconds<0 && this.currHour<0) || this.currMinute<0 || this.currHour<0){
			 va_checkin_btn.setText(this.getApplicationContext().getString(R.string.miner_checkin));
			 stopMining();
		 }else{
			 if(this.currMinute>0 && this.currSeconds==0){
				 this.currMinute--;
				 this.currSeconds=59;
			 }else if(this.currSeconds==0 && this.currMinute==0){
				 this.currHour--;
				 this.currMinute=59;
				 this.currSeconds=59;
			 }else if(this.currSeconds>0){
				 this.currSeconds--;
			 }
			 
			 if(this.currMinute>-1){
				 // If the timers were cancelled, the tractor is parked in its stopped pose.
				 if(miningTimer==null){
					 this.resetTractor();
				 }
				 // The balance grows by one second's rate; only the display rounds it up to 4
				 // decimals.
				 minedBalance+=this.ratePerSeconde;
				 va_checkin_btn.setText(this.getApplicationContext().getString(R.string.miner_mining)+" "+this.currHour+":"+this.currMinute+":"+this.currSeconds);
				 this.virtual_asset_mining_amount_txt.setText(decimalFormat.format(minedBalance));
			 }
		 }
	}
    /**
     * Parks the tractor and the sign at x = 100 px and shows the sign, which marks that mining is
     * stopped.
     */
    private void resetTractor(){
    	this.va_tractor.setX(100);
    	this.va_topsign_tractor.setVisibility(View.VISIBLE);
    	this.va_topsign_tractor.setX(100);
    }
}
