/*
 * Lists tradable option offers as rows and lets the user buy one from its row. Each row shows the
 * order number, unit count, total price with the currency sign, a payment-method label and a
 * per-unit price rounded up to two decimals. The row's button passes that row's offer to the
 * hosting TradeActivity's cashBuyOption. The constructor casts its context to TradeActivity, so
 * the adapter only works when built with that activity.
 */
package com.braberex.app.virtualasset;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.app.R;
import com.braberex.model.MinerOptionTrade;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class TradeOptionAdapter extends BaseAdapter {
	private List<MinerOptionTrade> minerOptionTrades;
	private LayoutInflater mInflater; 
	private API cloudAPI;
	private Context context; 
	private TradeActivity tradeActivity;
	private String currencySign; 
	/**
	 * The context must be a TradeActivity or the cast fails; the list is held by reference, so
	 * later changes to it appear on the next getView.
	 */
	public TradeOptionAdapter(Context context, List<MinerOptionTrade> minerOptionTrades, API cldAPI, String currencySign){
		  mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  this.minerOptionTrades=minerOptionTrades;
		  this.cloudAPI=cldAPI;
		  this.context=context;
		  this.tradeActivity=(TradeActivity) context;
		  this.currencySign=currencySign;
	}
	@Override
	public int getCount() {
		return minerOptionTrades.size();
	}

	@Override
	public Object getItem(int position) {
		return minerOptionTrades.get(position);
	}

	@Override
	public long getItemId(int position) {
		 // The position serves as the id, so ids follow list order rather than the offer.
		 return position; 
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			// With pattern "#.##" and CEILING, 3.3312 shows as 3.34 and 2.5 as 2.5, since # drops
			// trailing zeros.
			DecimalFormat df = new DecimalFormat("#.##");
			df.setRoundingMode(RoundingMode.CEILING);
			// A new row is inflated on every call; convertView is not reused.
			View vi = mInflater.inflate(R.layout.trade_option_details, null);
			final MinerOptionTrade minerOptionTrade=minerOptionTrades.get(position);
			TextView orderID=vi.findViewById(R.id.trade_option_orderID);
			orderID.setText(context.getResources().getString(R.string.order_number)+" "+minerOptionTrade.getOrderID());
			TextView optionUnit=vi.findViewById(R.id.trade_option_unit);
			optionUnit.setText(context.getResources().getString(R.string.option_unit)+": "+minerOptionTrade.getAmount());
			TextView price=vi.findViewById(R.id.trade_option_price);
			price.setText(context.getResources().getString(R.string.total_price)+": "+currencySign+minerOptionTrade.getPrice());
			TextView payment=vi.findViewById(R.id.trade_option_payment);
			payment.setText(context.getResources().getString(R.string.payment_method)+ " "+getPayment(minerOptionTrade.getPayment()));
			String pricePerUnit=df.format(minerOptionTrade.getPrice()/minerOptionTrade.getAmount());
			TextView perUnit=vi.findViewById(R.id.trade_option_per_unit);
			perUnit.setText("("+currencySign+pricePerUnit+"/"+context.getResources().getString(R.string.option_unit)+")");
			Button tradeButton=vi.findViewById(R.id.trade_option_btn);
			tradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The captured final offer makes each button buy its own row's trade.
					tradeActivity.cashBuyOption(minerOptionTrade);
				}	
			});
			return vi;
		}catch(Exception ex){
			Log.e("TradeLandAdapter:", ex.getMessage());
			return null;
		}
	}		
	/**
	 * Maps payment codes 1, 2 and 3 to the cash, cash-plus-option and option-only labels; any
	 * other code gives an empty label.
	 */
	public String getPayment(int payment){
		if(payment==1){
			return this.context.getResources().getString(R.string.cash);
		}else if(payment==2){
			return this.context.getResources().getString(R.string.cash_option);
		}else if(payment==3){
			return this.context.getResources().getString(R.string.only_option);
		}
		return "";
	}
}
