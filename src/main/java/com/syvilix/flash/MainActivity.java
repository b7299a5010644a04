/*
 * Settings screen for flashing the camera LED on calls and messages. Checkboxes, weekday toggles,
 * a start/end time window and four seek-bar dialogs all read and write RingSettings.settings, and
 * each change is committed at once. onCreate runs a fixed sequence: initial finds views and builds
 * the seek bars and picker, the FlashOnCallService is restarted, the dialogs and handler are
 * built, ResumeSetting fills the controls, and SetAction attaches the listeners. Moving the speed
 * bar runs a preview: a worker thread posts 0/1/2 messages to a main-thread Handler, which drives
 * FlashRingCamera in mode 4. The activity also loads two interstitial ads and, when the services
 * package is installed, registers with GCM.
 */
package com.syvilix.flash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity
{

	private LinearLayout Layout_FlashOnNotification;

	private LinearLayout layout_Speed, layout_flashSMSTimes,
			layout_flashCallTimes, layout_battery;

	private CheckBox CheckBox_normal, CheckBox_vibrate, CheckBox_Silent,
			CheckBox_SMS, CheckBox_Shake;

	private TextView Text_Speed, Text_flashSMSTimes, Text_flashCallTimes,
			Text_Battery;

	private SeekBar SeekBar_Speed, SeekBar_SMSTimes, SeekBar_CallTimes,
			SeekBar_Battery;

	private Context context;

	private Thread thread;

	/**
	 * FlashTimes and Times drive the preview loop. Starting from Times = 0 and running while Times
	 * <= 8, the loop sends nine messages with codes Times % 2: five "on" (0, 2, 4, 6, 8) and four
	 * "off". SetTimeMode is 0 when the picker edits the start of the time window and 1 when it
	 * edits the end.
	 */
	private int FlashTimes = 8, SetTimeMode = 0, Times = 0;

	private Handler handler;

	private Intent intent;

	private TextView Text_Mon, Text_Tue, Text_Wed, Text_Thu, Text_Fri,
			Text_Sat, Text_Sun;

	/**
	 * Start and end of the active time window, shown as "HH:mm". They are written by the picker
	 * listener and by ResumeSetting.
	 */
	private static TextView Text_TimeSetStart;

	private static TextView Text_TimeSetEnd;

	/**
	 * Built in code rather than found in the layout, and shown only as the content of
	 * Alert_TimeDialog.
	 */
	private TimePicker TimeSet;

	private AlertDialog.Builder Bulder_Speed, Bulder_SMS, Bulder_Incoming,
			Bulder_TimeDialog, Bulder_Battery;

	private AlertDialog Alert_Speed, Alert_SMS, Alert_Incoming,
			Alert_TimeDialog, Alert_Battery;

	/**
	 * The Handler is created from onCreate, so it binds to the main thread and the camera calls
	 * run there even though the preview thread sends the messages. Code 0 turns the LED on, 1
	 * turns it off, and 2 releases the camera, each in mode 4. The null check means a second call
	 * keeps the existing handler.
	 */
	private void InitialHandler()
	{
		if (handler == null)
		{
			handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					switch (msg.what)
					{
					case 0:
						FlashRingCamera.turnLEDOn(4);
						break;

					case 1:
						FlashRingCamera.turnLEDOff(4);
						break;

					case 2:
						FlashRingCamera.ReleaseCamera(4);
						break;
					}
				}
			};
		}
	}

	/**
	 * Turns ActivityNotFoundException into a false result, so the rating flow can try a second URI
	 * instead of crashing.
	 */
	private boolean MyStartActivity(Intent aIntent)
	{
		try
		{
			startActivity(aIntent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Unlike StopFlash, this pushes Times past FlashTimes, so the sample thread leaves its loop and
	 * releases the camera. The reference is dropped too, so a StopFlash after it keeps that count.
	 */
	private void ReleaseThread()
	{
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
			Times = FlashTimes + 1;
		}
	}

	/**
	 * Copies stored values into the controls, using the same defaults as the listeners and dialog
	 * titles. Each seek-bar position is the inverse of the mapping in SetAction. For example, a
	 * stored speed of 700 ms gives progress 700 / 100 - 1 = 6, 3 SMS flashes gives 2, and 15 %
	 * battery gives 13.
	 */
	private void ResumeSetting()
	{
		CheckBox_normal.setChecked(RingSettings.settings.getBoolean(
				RingSettings.Setting_Normal, true));
		CheckBox_vibrate.setChecked(RingSettings.settings.getBoolean(
				RingSettings.Setting_Vibrate, true));
		CheckBox_Silent.setChecked(RingSettings.settings.getBoolean(
				RingSettings.Setting_Silent, true));
		CheckBox_SMS.setChecked(RingSettings.settings.getBoolean(
				RingSettings.Setting_SMS, true));
		CheckBox_Shake.setChecked(RingSettings.settings.getBoolean(
				RingSettings.Setting_Shake, false));

		Text_TimeSetStart.setText(RingSettings.settings.getString(
				RingSettings.Setting_STime, "00:00"));
		Text_TimeSetEnd.setText(RingSettings.settings.getString(
				RingSettings.Setting_ETime, "23:59"));

		// Every weekday defaults to enabled. Alpha 0x44 marks an enabled day and the fainter 0x11
		// a disabled one, and the click toggles in SetAction use the same two colours.
		if (RingSettings.settings.getBoolean(RingSettings.Setting_SUN, true))
		{
			Text_Sun.setBackgroundColor(0x44ffffff);
		}
		else
		{
			Text_Sun.setBackgroundColor(0x11ffffff);
		}

		if (RingSettings.settings.getBoolean(RingSettings.Setting_MON, true))
		{
			Text_Mon.setBackgroundColor(0x44ffffff);
		}
		else
		{
			Text_Mon.setBackgroundColor(0x11ffffff);
		}

		if (RingSettings.settings.getBoolean(RingSettings.Setting_TUE, true))
		{
			Text_Tue.setBackgroundColor(0x44ffffff);
		}
		else
		{
			Text_Tue.setBackgroundColor(0x11ffffff);
		}

		if (RingSettings.settings.getBoolean(RingSettings.Setting_WED, true))
		{
			Text_Wed.setBackgroundColor(0x44ffffff);
		}
		else
		{
			Text_Wed.setBackgroundColor(0x11ffffff);
		}

		if (RingSettings.settings.getBoolean(RingSettings.Setting_THU, true))
		{
			Text_Thu.setBackgroundColor(0x44ffffff);
		}
		else
		{
			Text_Thu.setBackgroundColor(0x11ffffff);
		}

		if (RingSettings.settings.getBoolean(RingSettings.Setting_FRI, true))
		{
			Text_Fri.setBackgroundColor(0x44ffffff);
		}
		else
		{
			Text_Fri.setBackgroundColor(0x11ffffff);
		}

		if (RingSettings.settings.getBoolean(RingSettings.Setting_SAT, true))
		{
			Text_Sat.setBackgroundColor(0x44ffffff);
		}
		else
		{
			Text_Sat.setBackgroundColor(0x11ffffff);
		}

		Text_Speed.setText(RingSettings.settings.getInt(
				RingSettings.Setting_Speed, 700) + " ms");
		SeekBar_Speed.setProgress((RingSettings.settings.getInt(
				RingSettings.Setting_Speed, 700) / 100) - 1);

		Text_flashSMSTimes.setText(RingSettings.settings.getInt(
				RingSettings.Setting_SMSTimes, 3)
				+ " "
				+ getResources().getString(R.string.Times));
		SeekBar_SMSTimes.setProgress(RingSettings.settings.getInt(
				RingSettings.Setting_SMSTimes, 3) - 1);

		Text_Battery.setText(RingSettings.settings.getInt(
				RingSettings.Setting_BatteryLife, 15)
				+ "%");
		SeekBar_Battery.setProgress(RingSettings.settings.getInt(
				RingSettings.Setting_BatteryLife, 15) - 2);

		// A stored call count of 20 means "Always": it shows the Always label and sets the bar to
		// its maximum, 19.
		int i = RingSettings.settings.getInt(RingSettings.Setting_CallTimes,
				20);

		if (i < 20)
		{
			Text_flashCallTimes.setText(i + " "
					+ getResources().getString(R.string.Times));
		}
		else
		{
			Text_flashCallTimes.setText(getResources()
					.getString(R.string.Always));
		}
		SeekBar_CallTimes.setProgress(i - 1);
	}

	/**
	 * Each listener writes its control's value to the preferences straight away with commit, so no
	 * separate save step exists. It runs after ResumeSetting, so the initial setChecked and
	 * setProgress calls fire no listener and start no preview.
	 */
	private void SetAction()
	{
		TimeSet.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(final TimePicker view,
					final int hourOfDay, final int minute)
			{
				// Zero-pads both fields, so 6:05 is stored as "06:05" rather than "6:5", matching
				// the "00:00"/"23:59" defaults.
				String aHour, aMinute;

				if (hourOfDay < 10)
				{
					aHour = "0" + hourOfDay;
				}
				else
				{
					aHour = "" + hourOfDay;
				}

				if (minute < 10)
				{
					aMinute = "0" + minute;
				}
				else
				{
					aMinute = "" + minute;
				}

				// The mode is set by whichever time label opened the dialog, so the same picker
				// edits either end of the window.
				switch (SetTimeMode)
				{
				case 0:
					Text_TimeSetStart.setText(aHour + ":" + aMinute);
					RingSettings.settings
							.edit()
							.putString(RingSettings.Setting_STime,
									aHour + ":" + aMinute).commit();
					break;

				case 1:
					Text_TimeSetEnd.setText(aHour + ":" + aMinute);
					RingSettings.settings
							.edit()
							.putString(RingSettings.Setting_ETime,
									aHour + ":" + aMinute).commit();
					break;
				}
			}
		});

		layout_Speed.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Alert_Speed.show();
			}
		});

		layout_flashSMSTimes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Alert_SMS.show();
			}
		});

		layout_flashCallTimes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Alert_Incoming.show();
			}
		});

		layout_battery.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Alert_Battery.show();
			}
		});

		// Every checkbox works the same way: the new checked state is stored under its key as soon
		// as it changes.
		CheckBox_normal
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked)
					{
						RingSettings.settings.edit()
								.putBoolean(RingSettings.Setting_Normal, isChecked)
								.commit();
					}
				});

		CheckBox_vibrate
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked)
					{
						RingSettings.settings.edit()
								.putBoolean(RingSettings.Setting_Vibrate, isChecked)
								.commit();
					}
				});

		CheckBox_Silent
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked)
					{
						RingSettings.settings.edit()
								.putBoolean(RingSettings.Setting_Silent, isChecked)
								.commit();
					}
				});

		CheckBox_SMS
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked)
					{
						RingSettings.settings.edit()
								.putBoolean(RingSettings.Setting_SMS, isChecked)
								.commit();
					}
				});

		CheckBox_Shake
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked)
					{
						RingSettings.settings.edit()
								.putBoolean(RingSettings.Setting_Shake, isChecked)
								.commit();
					}
				});

		// Records that the picker should edit the start time, then opens the shared time dialog.
		Text_TimeSetStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				SetTimeMode = 0;
				Alert_TimeDialog.show();
			}
		});

		Text_TimeSetEnd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				SetTimeMode = 1;
				Alert_TimeDialog.show();
			}
		});

		// Each day toggle reads the current value with the same default true, stores its inverse,
		// then reads it back to pick the background colour. This keeps the colour in step with
		// what was committed.
		Text_Sun.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				RingSettings.settings
						.edit()
						.putBoolean(
								RingSettings.Setting_SUN,
								!RingSettings.settings.getBoolean(
										RingSettings.Setting_SUN, true))
						.commit();

				if (RingSettings.settings.getBoolean(RingSettings.Setting_SUN,
						true))
				{
					Text_Sun.setBackgroundColor(0x44ffffff);
				}
				else
				{
					Text_Sun.setBackgroundColor(0x11ffffff);
				}
			}
		});

		Text_Mon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				RingSettings.settings
						.edit()
						.putBoolean(
								RingSettings.Setting_MON,
								!RingSettings.settings.getBoolean(
										RingSettings.Setting_MON, true))
						.commit();

				if (RingSettings.settings.getBoolean(RingSettings.Setting_MON,
						true))
				{
					Text_Mon.setBackgroundColor(0x44ffffff);
				}
				else
				{
					Text_Mon.setBackgroundColor(0x11ffffff);
				}
			}
		});

		Text_Tue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				RingSettings.settings
						.edit()
						.putBoolean(
								RingSettings.Setting_TUE,
								!RingSettings.settings.getBoolean(
										RingSettings.Setting_TUE, true))
						.commit();

				if (RingSettings.settings.getBoolean(RingSettings.Setting_TUE,
						true))
				{
					Text_Tue.setBackgroundColor(0x44ffffff);
				}
				else
				{
					Text_Tue.setBackgroundColor(0x11ffffff);
				}
			}
		});

		Text_Wed.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				RingSettings.settings
						.edit()
						.putBoolean(
								RingSettings.Setting_WED,
								!RingSettings.settings.getBoolean(
										RingSettings.Setting_WED, true))
						.commit();

				if (RingSettings.settings.getBoolean(RingSettings.Setting_WED,
						true))
				{
					Text_Wed.setBackgroundColor(0x44ffffff);
				}
				else
				{
					Text_Wed.setBackgroundColor(0x11ffffff);
				}
			}
		});

		Text_Thu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				RingSettings.settings
						.edit()
						.putBoolean(
								RingSettings.Setting_THU,
								!RingSettings.settings.getBoolean(
										RingSettings.Setting_THU, true))
						.commit();

				if (RingSettings.settings.getBoolean(RingSettings.Setting_THU,
						true))
				{
					Text_Thu.setBackgroundColor(0x44ffffff);
				}
				else
				{
					Text_Thu.setBackgroundColor(0x11ffffff);
				}
			}
		});

		Text_Fri.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				RingSettings.settings
						.edit()
						.putBoolean(
								RingSettings.Setting_FRI,
								!RingSettings.settings.getBoolean(
										RingSettings.Setting_FRI, true))
						.commit();

				if (RingSettings.settings.getBoolean(RingSettings.Setting_FRI,
						true))
				{
					Text_Fri.setBackgroundColor(0x44ffffff);
				}
				else
				{
					Text_Fri.setBackgroundColor(0x11ffffff);
				}
			}
		});

		Text_Sat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				RingSettings.settings
						.edit()
						.putBoolean(
								RingSettings.Setting_SAT,
								!RingSettings.settings.getBoolean(
										RingSettings.Setting_SAT, true))
						.commit();

				if (RingSettings.settings.getBoolean(RingSettings.Setting_SAT,
						true))
				{
					Text_Sat.setBackgroundColor(0x44ffffff);
				}
				else
				{
					Text_Sat.setBackgroundColor(0x11ffffff);
				}
			}
		});

		// Opens SelectNotification as a separate screen; nothing from it is read back here.
		Layout_FlashOnNotification
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						startActivity(new Intent(MainActivity.this,
								SelectNotification.class));
					}
				});

		SeekBar_Speed
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser)
					{
						// Maps progress 0..15 (max set in initial) to 100..1600 ms. For example,
						// progress 6 gives (6 + 1) * 100 = 700 ms.
						final int aSpeed = (progress + 1) * 100;
						RingSettings.settings.edit()
								.putInt(RingSettings.Setting_Speed, aSpeed)
								.commit();
						Text_Speed.setText(aSpeed + " ms");
						Alert_Speed.setTitle(getString(R.string.Speed) + " : "
								+ aSpeed + " ms");

						// Starts a preview only when none is running, so dragging the bar does not
						// stack threads. The sleep in the preview re-reads the speed on each step,
						// so a running preview picks up the new value.
						if (thread == null || !thread.isAlive())
						{
							StarFlashTEST();
						}
					}
				});

		SeekBar_SMSTimes
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser)
					{
						// Maps progress 0..19 to 1..20 flashes per message.
						final int aTimes = progress + 1;
						RingSettings.settings.edit()
								.putInt(RingSettings.Setting_SMSTimes, aTimes)
								.commit();
						Text_flashSMSTimes.setText(aTimes + " "
								+ getResources().getString(R.string.Times));

						Alert_SMS.setTitle(getString(R.string.TimesOfFlashonSMS_A)
								+ " : "
								+ aTimes
								+ " "
								+ getResources().getString(R.string.Times));
					}
				});

		SeekBar_CallTimes
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser)
					{
						// Maps progress 0..19 to 1..20. The top value, 20, is labelled "Always"
						// instead of a count.
						final int aTimes = progress + 1;
						RingSettings.settings.edit()
								.putInt(RingSettings.Setting_CallTimes, aTimes)
								.commit();

						if (aTimes < 20)
						{
							Text_flashCallTimes.setText(aTimes
									+ " "
									+ getResources().getString(R.string.Times));

							Alert_Incoming.setTitle(getResources()
									.getString(R.string.TimesOfFlashonCall)
									+ " : "
									+ aTimes
									+ " "
									+ getResources().getString(
											R.string.Times));
						}
						else
						{
							Text_flashCallTimes.setText(getResources()
									.getString(R.string.Always));

							Alert_Incoming.setTitle(getResources()
									.getString(R.string.TimesOfFlashonCall)
									+ " : "
									+ getResources()
											.getString(R.string.Always));
						}
					}
				});

		SeekBar_Battery
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser)
					{
						// Maps progress 0..98 to a battery threshold of 2..100 %. ResumeSetting
						// subtracts 2 to restore the bar.
						final int aBattery = progress + 2;
						RingSettings.settings.edit()
								.putInt(RingSettings.Setting_BatteryLife, aBattery)
								.commit();

						Text_Battery.setText(aBattery + "% ");

						Alert_Battery
								.setTitle(getString(R.string.BatteryStop1)
										+ " "
										+ aBattery
										+ "% "
										+ getString(R.string.BatteryStop2));
					}
				});
	}

	/**
	 * Starts the service described by the intent built in initial.
	 */
	private void StarService()
	{
		startService(intent);
	}

	/**
	 * Runs only while FlashRingCamera.RingMode is 0. It then claims the camera by setting mode 4,
	 * the same mode the handler passes to every camera call. StopFlash first ends any previous
	 * thread and resets the counter to 0.
	 */
	public void StarFlashTEST()
	{
		if (FlashRingCamera.RingMode == 0)
		{
			FlashRingCamera.RingMode = 4;
			StopFlash();
			thread = new Thread()
			{
				@Override
				public void run()
				{
					// An interrupt only cuts the current sleep short, since the exception is
					// swallowed. The loop ends only when Times passes FlashTimes, which is why
					// ReleaseThread raises Times.
					while (Times <= FlashTimes)
					{
						handler.sendEmptyMessage(Times % 2);
						Times++;
						try
						{
							sleep(RingSettings.settings.getInt(
									RingSettings.Setting_Speed, 700));
						}
						catch (final Exception e)
						{
						}
					}

					// Sent after the loop, so the camera is released once the on/off sequence
					// ends.
					handler.sendEmptyMessage(2);
				}
			};
			thread.start();
		}
	}

	/**
	 * Resets the counter only when a thread reference is still held.
	 */
	private void StopFlash()
	{
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
			Times = 0;
		}
	}

	/**
	 * The first back press only sets flag and shows the second interstitial, if it has loaded,
	 * without leaving. Every later press opens the rate-or-exit dialog, and both of its buttons
	 * finish the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (flag)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.Give_rate));

			builder.setPositiveButton(
					getResources().getString(R.string.Rate),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri
									.parse("market://details?id=com.syvilix.flash"));
							// Tries the market: scheme first, then the web details page, and shows
							// a toast only if neither intent finds an activity.
							if (MyStartActivity(i) == false)
							{
								i.setData(Uri
										.parse("https://play.google.com/store/apps/details?id=com.syvilix.flash"));
								if (MyStartActivity(i) == false)
									Toast.makeText(MainActivity.this,
											"Could not open Android market, please install the market app.",
											Toast.LENGTH_SHORT).show();
							}
							finish();
						}
					});

			builder.setNegativeButton(
					getResources().getString(R.string.Save_Exit),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			flag = true;
			displayInterstitial2();
		}
	}

	private void StopService()
	{
		stopService(intent);
	}

	/**
	 * Static, so one back press is remembered across new instances of this activity within the
	 * same process.
	 */
	private static boolean flag = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The first interstitial is shown as soon as it finishes loading. A failed load is
		// ignored.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		interstitial.setAdListener(new AdListener()
		{
			public void onAdLoaded()
			{
				displayInterstitial();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();

		interstitial.loadAd(adRequest);

		// The second interstitial is only loaded here. It is shown from onBackPressed, if it has
		// loaded by then.
		interstitial2 = new InterstitialAd(this);
		interstitial2.setAdUnitId("YOUR_AD_UNIT_ID");

		interstitial2.setAdListener(new AdListener()
		{
			public void onAdLoaded()
			{

			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
			}
		});

		AdRequest adRequest2 = new AdRequest.Builder().build();

		interstitial2.loadAd(adRequest2);

		// Registers this activity with ActivityStackControlUtil; onDestroy removes it.
		ActivityStackControlUtil.add(this);

		initial();

		// Restart the service
		StopService();
		StarService();
		// The order matters. The dialogs need the seek bars and picker built in initial, and
		// SetAction must follow ResumeSetting.
		initialAlertDialog();
		InitialHandler();
		ResumeSetting();
		SetAction();

		// GCM work runs only when the services framework package is installed. An empty stored
		// registration id triggers a new GCM registration.
		if (new CheckPackage().isInstall("com.google.android.gsf",
				MainActivity.this) == true)
		{
			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(this);

			// Check if regid already present
			if (regId.equals(""))
			{
				// Registration is not present, register now with GCM
				GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
			}

			else
			{
				// Device is already registered on GCM; register on the
				// server, but not in the UI thread.
				final Context context = this;

				// Server registration runs off the UI thread. If the server refuses, the device is
				// unregistered from GCM. The task reference is cleared on completion and cancelled
				// in onDestroy if still set.
				mRegisterTask = new AsyncTask<Void, Void, Void>()
				{

					@Override
					protected Void doInBackground(final Void... params)
					{
						final boolean registered = ServerUtilities.register(
								context, regId);

						// Registration with the app server failed, so
						// unregister the device from GCM
						if (!registered)
						{
							GCMRegistrar.unregister(context);
						}

						return null;
					}

					@Override
					protected void onPostExecute(final Void result)
					{
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}

	}

	/**
	 * Shows the ad only if it has loaded; otherwise it does nothing.
	 */
	public void displayInterstitial()
	{
		if (interstitial.isLoaded())
		{
			interstitial.show();
		}
	}

	public void displayInterstitial2()
	{
		if (interstitial2.isLoaded())
		{
			interstitial2.show();
		}
	}

	/**
	 * Item id 1 is the one handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		menu.add(Menu.NONE, 1, Menu.NONE, "More apps!");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Must run first in onCreate, because every later step uses the views, preferences, intent and
	 * controls set up here.
	 */
	private void initial()
	{
		context = this;

		// Load the settings if they are not loaded yet
		if (RingSettings.settings == null)
		{
			// The preferences handle is a shared static, opened only if no other code has set it
			// yet.
			RingSettings.settings = getSharedPreferences("Preference",
					MODE_PRIVATE);
		}

		// This intent is used both to stop and to start the service in onCreate.
		intent = new Intent(context, FlashOnCallService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		CheckBox_normal = (CheckBox) findViewById(R.id.CheckBox_normal);
		CheckBox_vibrate = (CheckBox) findViewById(R.id.CheckBox_vibrate);
		CheckBox_Silent = (CheckBox) findViewById(R.id.CheckBox_Silent);
		CheckBox_SMS = (CheckBox) findViewById(R.id.CheckBox_SMS);
		CheckBox_Shake = (CheckBox) findViewById(R.id.CheckBox_Shake);

		Text_Speed = (TextView) findViewById(R.id.Text_NSpeed);
		Text_flashSMSTimes = (TextView) findViewById(R.id.Text_flashSMSTimes);
		Text_flashCallTimes = (TextView) findViewById(R.id.Text_NTimes);
		Text_Battery = (TextView) findViewById(R.id.Text_Battery);

		Text_TimeSetStart = (TextView) findViewById(R.id.Text_TimeSetStart);
		Text_TimeSetEnd = (TextView) findViewById(R.id.Text_TimeSetEnd);

		layout_Speed = (LinearLayout) findViewById(R.id.layout_NSpeed);
		layout_flashSMSTimes = (LinearLayout) findViewById(R.id.layout_flashSMSTimes);
		layout_flashCallTimes = (LinearLayout) findViewById(R.id.layout_NTimes);
		layout_battery = (LinearLayout) findViewById(R.id.layout_battery);

		Text_Sun = (TextView) findViewById(R.id.Text_Sun);
		Text_Mon = (TextView) findViewById(R.id.Text_Mon);
		Text_Tue = (TextView) findViewById(R.id.Text_Tue);
		Text_Wed = (TextView) findViewById(R.id.Text_Wed);
		Text_Thu = (TextView) findViewById(R.id.Text_Thu);
		Text_Fri = (TextView) findViewById(R.id.Text_Fri);
		Text_Sat = (TextView) findViewById(R.id.Text_Sat);

		// The seek bars are created in code and never added to the layout. Each one becomes the
		// content view of one dialog.
		SeekBar_Speed = new SeekBar(context);
		SeekBar_SMSTimes = new SeekBar(context);
		SeekBar_CallTimes = new SeekBar(context);
		SeekBar_Battery = new SeekBar(context);

		Layout_FlashOnNotification = (LinearLayout) findViewById(R.id.Layout_FlashOnNotification);

		// These maximums bound the listener mappings: speed 100..1600 ms, SMS and call counts
		// 1..20, and battery 2..100 %.
		SeekBar_Speed.setMax(15);
		SeekBar_SMSTimes.setMax(19);
		SeekBar_CallTimes.setMax(19);
		SeekBar_Battery.setMax(98);

		// Uses the 24-hour view, matching the "HH:mm" strings. It always opens at 06:20, not at
		// the saved window times.
		TimeSet = new TimePicker(context);
		TimeSet.setIs24HourView(true);
		TimeSet.setCurrentHour(6);
		TimeSet.setCurrentMinute(20);
	}

	/**
	 * Builds one dialog per seek bar plus the time dialog, each with an OK button that dismisses
	 * it. Titles start from the stored values and are rewritten later by the SetAction listeners.
	 */
	private void initialAlertDialog()
	{
		Bulder_Speed = new AlertDialog.Builder(context);
		Bulder_Speed.setTitle(context.getString(R.string.Speed)
				+ " : "
				+ RingSettings.settings.getInt(RingSettings.Setting_Speed, 700)
				+ " ms");
		Bulder_Speed.setView(SeekBar_Speed);
		Bulder_Speed.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog,
							final int which)
					{
						Alert_Speed.dismiss();
					}
				});
		Alert_Speed = Bulder_Speed.create();

		Bulder_SMS = new AlertDialog.Builder(context);
		Bulder_SMS.setTitle(context.getString(R.string.TimesOfFlashonSMS_A)
				+ " : "
				+ RingSettings.settings.getInt(RingSettings.Setting_SMSTimes, 3)
				+ " " + context.getString(R.string.Times));
		Bulder_SMS.setView(SeekBar_SMSTimes);
		Bulder_SMS.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog,
							final int which)
					{
						Alert_SMS.dismiss();
					}
				});
		Alert_SMS = Bulder_SMS.create();

		Bulder_Incoming = new AlertDialog.Builder(context);
		// Uses the same rule as ResumeSetting and the call-count listener: 20 or more is shown as
		// "Always".
		int i = RingSettings.settings.getInt(RingSettings.Setting_CallTimes,
				20);
		if (i < 20)
		{
			Bulder_Incoming.setTitle(getResources().getString(
					R.string.TimesOfFlashonCall)
					+ " : "
					+ i
					+ " "
					+ getResources().getString(R.string.Times));
		}
		else
		{
			Bulder_Incoming
					.setTitle(getResources()
							.getString(R.string.TimesOfFlashonCall)
							+ " : "
							+ getResources().getString(R.string.Always));
		}
		Bulder_Incoming.setView(SeekBar_CallTimes);
		Bulder_Incoming.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog,
							final int which)
					{
						Alert_Incoming.dismiss();
					}
				});
		Alert_Incoming = Bulder_Incoming.create();

		Bulder_TimeDialog = new AlertDialog.Builder(context);
		Bulder_TimeDialog.setTitle(context.getString(R.string.TimePicker));
		Bulder_TimeDialog.setView(TimeSet);
		Bulder_TimeDialog.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog,
							final int which)
					{
						Alert_TimeDialog.dismiss();
					}
				});
		Alert_TimeDialog = Bulder_TimeDialog.create();

		Bulder_Battery = new AlertDialog.Builder(context);
		Bulder_Battery.setTitle(context.getString(R.string.BatteryStop1)
				+ RingSettings.settings.getInt(
						RingSettings.Setting_BatteryLife, 15) + "% "
				+ context.getString(R.string.BatteryStop2));
		Bulder_Battery.setView(SeekBar_Battery);
		Bulder_Battery.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog,
							final int which)
					{
						Alert_Battery.dismiss();
					}
				});
		Alert_Battery = Bulder_Battery.create();
	}

	private InterstitialAd interstitial;

	private InterstitialAd interstitial2;

	/**
	 * The {@link android.os.AsyncTask} used to register in a background thread.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Removes this activity from ActivityStackControlUtil before asking it to finish the program.
	 * It then cancels a pending server registration and ignores any exception from
	 * GCMRegistrar.onDestroy.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityStackControlUtil.remove(this);
		ActivityStackControlUtil.finishProgram();

		if (mRegisterTask != null)
		{
			mRegisterTask.cancel(true);
		}
		try
		{
			GCMRegistrar.onDestroy(this);
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handles the item added in onCreateOptionsMenu by opening a publisher search in the store
		// app, with a fade transition.
		switch (item.getItemId())
		{
		case 1:
			final Uri i = Uri.parse("market://search?q=pub:SampleDeveloper");
			final Intent it = new Intent(Intent.ACTION_VIEW, i);
			it.setClassName("com.android.vending",
					"com.android.vending.AssetBrowserActivity");
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops any running preview before the screen leaves view. The "settings saved" toast is
	 * informational, since every change was already committed when it was made.
	 */
	@Override
	protected void onPause()
	{
		ReleaseThread();
		StopFlash();

		Toast.makeText(context, getResources().getString(R.string.Settings_saved),
				Toast.LENGTH_SHORT).show();

		super.onPause();
	}
}
