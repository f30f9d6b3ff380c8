package com.lannero.android.publisher.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

public class LanneRoMobwall extends Dialog {
	private Context mContext;
	private String mPoolID;

	public LanneRoMobwall(Context context ,String poolID) {
		super(context);
		mContext=context;
		mPoolID=poolID;

	}

	@Override
	public void show() {
		// show never displays this dialog. It starts LanneRoMobwallActivity, passing the pool
		// id as the "poolID" extra.
		Intent intent = new Intent(mContext,LanneRoMobwallActivity.class);
		intent.putExtra("poolID",mPoolID);
		mContext.startActivity(intent);
	}
}
