package com.nordeto.dvrclient;

import android.view.View;

/**
 * Close button. Finishes the screen without storing anything.
 */
class UserLoginActivity$4
	implements View.OnClickListener
{

	UserLoginActivity$4(UserLoginActivity useractivitylogin)
	{
		activity = useractivitylogin;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
	final UserLoginActivity activity;
}
