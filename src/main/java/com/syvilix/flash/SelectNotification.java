/*
 * Settings screen that lists the launcher apps in two-column rows and lets the user toggle each
 * one, plus three slider dialogs and two checkboxes; every widget writes to the shared
 * RingSettings.settings store and commits at once. onCreate runs a fixed order: widgets and
 * sliders are created, the dialogs that embed the sliders are built, the handler is made, stored
 * values are copied into the widgets, and only then are listeners attached. App loading is chained
 * through the handler: LoadApp's thread queries launcher activities and posts message 1, which
 * runs CreateAppView, whose thread inflates the rows and posts message 2, on which ShowView
 * attaches them.
 */
package com.syvilix.flash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SelectNotification  extends Activity {
	/**
	 * Rows built by the CreateAppView thread wait here until ShowView adds them to Layout_AppView
	 * on the main thread.
	 */
	private ArrayList<View> views;
	private LinearLayout Layout_AppView;
	private LinearLayout layout_Speed;
	private LinearLayout layout_NotifyTimes;
	private LinearLayout layout_Battery;
	private CheckBox CheckBox_EnableScreenOff;
	private CheckBox CheckBox_CallOff;
	private TextView Text_Battery;
	private TextView Text_NSpeed;
	private TextView Text_NTimes;
	private SeekBar SeekBar_NSpeed;
	private SeekBar SeekBar_NTimes;
	private SeekBar SeekBar_Battery;
	private Context context;
	private List<ResolveInfo> appsList;
	private Handler handler;
	private Thread LoadAppThread;
	private Thread AddViewThread;
	/**
	 * These strings equal the matching RingSettings constants, so ResumeSetting and the listeners
	 * use the same keys as initialDialog, which reads the RingSettings constants.
	 */
	private String Setting_CallOff = "Setting_CallOff";
	private String Setting_NotificationSpeed = "Setting_NotificationSpeed";
	private String Setting_NotificationTimes = "Setting_NotificationTimes";
	private String Setting_OnlyScreenOff = "Setting_OnlyScreenOff";
	private AlertDialog.Builder Bulder_Speed;
	private AlertDialog Alert_Speed;
	private AlertDialog.Builder Bulder_Notify;
	private AlertDialog Alert_Notify;
	private AlertDialog.Builder Bulder_Battery;
	private AlertDialog Alert_Battery;
	private Button Btn_TurnA;
	private ProgressDialog PDialog;
	
	
	/**
	 * Shows a progress dialog, then builds one inflated row per pair of apps on a worker thread,
	 * and hands over to ShowView through message 2 once every row is in views.
	 */
	private void CreateAppView() {
		PDialog = ProgressDialog.show(context,
				getResources().getString(R.string.PleaseWait), getResources()
						.getString(R.string.Loading), true);
		PDialog.setCancelable(true);
		PDialog.show();

		AddViewThread = new Thread() {
			@Override
			public void run() {
				super.run();
				// Two apps per row: left and right part
				for (int i = 0; i < appsList.size(); i += 2) {

					// For five apps, rows are built at i = 0 (apps 0 and 1), i = 2 (apps 2 and 3)
					// and i = 4 (app 4 alone).
					LayoutInflater flater = LayoutInflater
							.from(SelectNotification.this);
					final View view = flater.inflate(R.layout.app_item, null);

					final LinearLayout leftPart = (LinearLayout) view
							.findViewById(R.id.Layout_LeftPart);
					ImageView leftImage = (ImageView) view
							.findViewById(R.id.Image_LeftPart);
					TextView leftText = (TextView) view
							.findViewById(R.id.Text_LeftPart);

					final LinearLayout rightPart = (LinearLayout) view
							.findViewById(R.id.Layout_RightPart);
					ImageView rightImage = (ImageView) view
							.findViewById(R.id.Image_RightPart);
					TextView rightText = (TextView) view
							.findViewById(R.id.Text_RightPart);

					final String appName1 = appsList
							.get(i)
							.activityInfo
							.loadLabel(SelectNotification.this
									.getPackageManager()).toString();
					Drawable appIcon1 = appsList.get(i).activityInfo
							.loadIcon(SelectNotification.this
									.getPackageManager());
					// The package name is the preference key for this app's toggle; a missing key
					// reads as false, so apps never clicked start unselected.
					final String packageName1 = appsList.get(i).activityInfo.packageName;

					// The brighter translucent white marks a selected app and the faint one an
					// unselected app; the click handlers below keep the same two colours.
					if (RingSettings.settings.getBoolean(packageName1, false)) {
						leftPart.setBackgroundColor(0x77FFFFFF);
					} else {
						leftPart.setBackgroundColor(0x1AFFFFFF);
					}

					leftImage.setImageDrawable(appIcon1);
					leftText.setText(appName1);
					leftPart.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Reads the stored flag at click time instead of caching it, so each
							// click flips whatever is saved: true becomes false and the reverse;
							// the toast appears only when an app is being turned on.
							boolean enable = false;
							SharedPreferences.Editor editor = RingSettings.settings
									.edit();
							if (RingSettings.settings.getBoolean(packageName1,
									false)) {
								enable = false;
								leftPart.setBackgroundColor(0x1AFFFFFF);
							} else {
								enable = true;
								Toast.makeText(
										SelectNotification.this,
										appName1
												+ " "
												+ SelectNotification.this
														.getResources()
														.getString(
																R.string.Added_Done),
										Toast.LENGTH_SHORT).show();
								leftPart.setBackgroundColor(0x77FFFFFF);
							}

							// commit writes synchronously, so the next click's getBoolean sees
							// this value.
							editor.putBoolean(packageName1, enable).commit();

						}
					});

					// An odd last app has a row of its own, with the right part hidden.
					if (i + 1 == appsList.size()) {
						rightPart.setVisibility(View.INVISIBLE);
						views.add(view);
						break;
					}

					final String appName2 = appsList
							.get(i + 1)
							.activityInfo
							.loadLabel(SelectNotification.this
									.getPackageManager()).toString();
					Drawable appIcon2 = appsList.get(i + 1).activityInfo
							.loadIcon(SelectNotification.this
									.getPackageManager());
					final String packageName2 = appsList.get(i + 1).activityInfo.packageName;

					// Same toggle logic as the left part, keyed by the second app's package name.
					if (RingSettings.settings.getBoolean(packageName2, false)) {
						rightPart.setBackgroundColor(0x77FFFFFF);
					} else {
						rightPart.setBackgroundColor(0x1AFFFFFF);
					}

					rightImage.setImageDrawable(appIcon2);
					rightText.setText(appName2);
					rightPart.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							boolean enable = false;
							SharedPreferences.Editor editor = RingSettings.settings
									.edit();

							if (RingSettings.settings.getBoolean(packageName2,
									false)) {
								enable = false;
								rightPart.setBackgroundColor(0x1AFFFFFF);
							} else {
								enable = true;
								Toast.makeText(
										SelectNotification.this,
										appName2
												+ " "
												+ SelectNotification.this
														.getResources()
														.getString(
																R.string.Added_Done),
										Toast.LENGTH_SHORT).show();
								rightPart.setBackgroundColor(0x77FFFFFF);
							}

							editor.putBoolean(packageName2, enable).commit();

						}
					});

					views.add(view);
				}
				// Message 2 reaches the handler, which calls ShowView to attach every row in views
				// to the list layout.
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);

				PDialog.dismiss();
			}
		};
		AddViewThread.start();
	}

	/**
	 * Must run first: it sets context and RingSettings.settings, which initialDialog,
	 * ResumeSetting and the app loaders all read.
	 */
	private void Initial() {
		context = this;
		views = new ArrayList<View>();

		// Opens the preference file only if no other code has set the shared handle yet, so an
		// existing handle is reused.
		if (RingSettings.settings == null)
			RingSettings.settings = getSharedPreferences("Preference",
					MODE_PRIVATE);

		Layout_AppView = (LinearLayout) findViewById(R.id.Layout_AppView);
		layout_Speed = (LinearLayout) findViewById(R.id.layout_Speed);
		layout_NotifyTimes = (LinearLayout) findViewById(R.id.layout_NotifyTimes);
		layout_Battery = (LinearLayout) findViewById(R.id.layout_Battery);
		Btn_TurnA = (Button) findViewById(R.id.Btn_TurnA);
		CheckBox_EnableScreenOff = (CheckBox) findViewById(R.id.CheckBox_EnableScreenOff);
		CheckBox_CallOff = (CheckBox) findViewById(R.id.CheckBox_CallOff);

		Text_NTimes = (TextView) findViewById(R.id.Text_NotifyTimes);
		Text_NSpeed = (TextView) findViewById(R.id.Text_Speed);
		Text_Battery = (TextView) findViewById(R.id.Text_Battery);

		// The sliders are created in code rather than found in the layout, because initialDialog
		// places each one inside its own AlertDialog.
		SeekBar_NTimes = new SeekBar(context);
		SeekBar_NSpeed = new SeekBar(context);
		SeekBar_Battery = new SeekBar(context);
		// Maximums fix the ranges the listeners derive: times 0..19 maps to 1..20, speed 0..15
		// maps to 100..1600 ms, and battery 0..98 maps to 2..100 percent.
		SeekBar_NTimes.setMax(19);
		SeekBar_NSpeed.setMax(15);
		SeekBar_Battery.setMax(98);
	}

	/**
	 * The handler is created on the main thread inside onCreate, so messages posted by the worker
	 * threads run CreateAppView and ShowView on the main thread; other message codes fall through
	 * the switch with no effect.
	 */
	private void InitialHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					CreateAppView();
					break;
				case 2:
					ShowView();
					break;

				}
			}
		};

	}

	/**
	 * First stage of the loading chain: the worker thread fills appsList and posts message 1; if
	 * the query throws, the catch ends the thread and message 1 is never sent.
	 */
	private void LoadApp() {
		PDialog = ProgressDialog.show(context,
				getResources().getString(R.string.PleaseWait), getResources()
						.getString(R.string.Loading), true);
		PDialog.setCancelable(true);
		PDialog.show();

		LoadAppThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					// MAIN plus LAUNCHER matches the activities that appear in the launcher, so
					// appsList holds one ResolveInfo per launcher entry.
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					appsList = getPackageManager().queryIntentActivities(
							intent, 0);
					// Dismissed before message 1, whose CreateAppView shows the next dialog.
					PDialog.dismiss();
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {

				}
			}
		};
		LoadAppThread.start();
	}

	/**
	 * Copies stored values into the labels, sliders and checkboxes; the slider listeners are
	 * attached later in SetAction, so these setProgress calls save nothing back.
	 */
	private void ResumeSetting() {
		Text_NTimes.setText(getResources().getString(R.string.TimesOfFlashOnNotification)
				+ RingSettings.settings.getInt(Setting_NotificationTimes, 3) + " "
				+ getResources().getString(R.string.Times));

		Text_NSpeed.setText(getResources().getString(R.string.Speed) 
				+RingSettings.settings.getInt(Setting_NotificationSpeed, 700) + "ms");

		// Inverse of the speed listener: the default 700 ms gives 700 / 100 - 1 = 6, and the
		// listener maps 6 back to (6 + 1) * 100 = 700.
		SeekBar_NSpeed.setProgress(RingSettings.settings.getInt(Setting_NotificationSpeed, 700) / 100 - 1);
		Text_NSpeed.setText(RingSettings.settings.getInt(Setting_NotificationSpeed, 700) + "ms");

		// The default of 3 flashes sits at progress 2, because the listener adds 1.
		SeekBar_NTimes.setProgress(RingSettings.settings.getInt(Setting_NotificationTimes, 3) - 1);
		Text_NTimes.setText(RingSettings.settings.getInt(Setting_NotificationTimes, 3) + " " + context.getString(R.string.Times));

		// Both checkboxes default to checked when nothing is stored.
		CheckBox_EnableScreenOff.setChecked(RingSettings.settings.getBoolean(Setting_OnlyScreenOff, true));
		CheckBox_CallOff.setChecked(RingSettings.settings.getBoolean(Setting_CallOff, true));
		
		Text_Battery.setText(RingSettings.settings.getInt(RingSettings.Setting_BatteryLife2, 15) + "%");
		// The default 15 percent sits at progress 13, because the listener adds 2.
		SeekBar_Battery.setProgress(RingSettings.settings.getInt(RingSettings.Setting_BatteryLife2, 15) - 2);
	}

	/**
	 * Attaches every listener; each one commits its change at once, and the slider listeners also
	 * retitle their open dialog so its title follows the slider.
	 */
	private void SetAction() {
		layout_Speed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Alert_Speed.show();
			}
		});

		layout_NotifyTimes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Alert_Notify.show();
			}
		});
		
		layout_Battery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Alert_Battery.show();
			}
		});

		Btn_TurnA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the system accessibility settings with request code 0.
				Intent intent = new Intent(
						Settings.ACTION_ACCESSIBILITY_SETTINGS);
				startActivityForResult(intent, 0);
			}
		});

		CheckBox_EnableScreenOff
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						RingSettings.settings.edit()
								.putBoolean(Setting_OnlyScreenOff, isChecked)
								.commit();
					}
				});

		CheckBox_CallOff
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						RingSettings.settings.edit()
								.putBoolean(Setting_CallOff, isChecked)
								.commit();
					}
				});

		SeekBar_NTimes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 is stored as 1 flash, so the count can never be saved as zero.
				int value = progress + 1;
				RingSettings.settings.edit()
						.putInt(Setting_NotificationTimes, value).commit();
				Text_NTimes.setText(value + " "
						+ getResources().getString(R.string.Times));

				Alert_Notify.setTitle(getString(R.string.TimesOfFlashOnNotification) + value + " "
						+ getString(R.string.Times) );

			}
		});

		SeekBar_NSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Steps of 100 ms: progress 0 gives 100 ms and progress 15 gives 1600 ms.
				int value = (progress + 1) * 100;
				RingSettings.settings.edit()
						.putInt(Setting_NotificationSpeed, value).commit();
				Text_NSpeed.setText(value + "ms");
				Alert_Speed.setTitle(getString(R.string.Speed) + " : " +value + " ms");

			}
		});

		SeekBar_Battery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 stores 2 percent and progress 98 stores 100 percent.
				int value = progress + 2;
				RingSettings.settings.edit()
						.putInt(RingSettings.Setting_BatteryLife2, value).commit();
				
				Text_Battery.setText(value + "%");
				Alert_Battery.setTitle( getString(R.string.BatteryStop1) + " " + value + "% "
				+ getString(R.string.BatteryStop2) );
			}
		});

	}


	private void ShowAdPrepare() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);

				} catch (Exception e) {

				}
			}
		}.start();

	}

	/**
	 * Runs on the main thread through message 2 and adds the rows in the order CreateAppView built
	 * them.
	 */
	private void ShowView() {
		for (int i = 0; i < views.size(); i++)
			Layout_AppView.addView(views.get(i));

	}

	/**
	 * Each dialog embeds one of the sliders and takes its first title from the stored value, using
	 * the same defaults as ResumeSetting; the OK buttons only dismiss, because the sliders have
	 * already saved every change.
	 */
	private void initialDialog() {
		Bulder_Speed = new AlertDialog.Builder(context);
		Bulder_Speed.setTitle(context.getString(R.string.Speed) + " : " +
		RingSettings.settings.getInt(RingSettings.Setting_NotificationSpeed, 700)
		 + " ms"); //閃光點亮速度
		Bulder_Speed.setView(SeekBar_NSpeed); //加入滑動軸
		Bulder_Speed.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Alert_Speed.dismiss();
					}
				});
		Alert_Speed = Bulder_Speed.create();

		Bulder_Notify = new AlertDialog.Builder(context);
		Bulder_Notify.setTitle(context.getString(R.string.TimesOfFlashOnNotification)
				+ RingSettings.settings.getInt(
		 RingSettings.Setting_NotificationTimes, 3) + " " +
		 context.getString(R.string.Times)); //閃光點亮次數
		Bulder_Notify.setView(SeekBar_NTimes);
		Bulder_Notify.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Alert_Notify.dismiss();
					}
				});
		Alert_Notify = Bulder_Notify.create();

		Bulder_Battery = new AlertDialog.Builder(context);
		Bulder_Battery.setTitle(context.getString(R.string.BatteryStop1)
								+ " " + RingSettings.settings.getInt(
										 RingSettings.Setting_BatteryLife2, 15) 
								+ "% " + context
								.getString(R.string.BatteryStop2) );
		Bulder_Battery.setView(SeekBar_Battery);
		Bulder_Battery.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Alert_Battery.dismiss();
					}
				});
		Alert_Battery = Bulder_Battery.create();

	}

	/**
	 * The calls below must keep this order: Initial sets up the state the others read,
	 * initialDialog needs the sliders, and ResumeSetting must come before SetAction so restoring
	 * values writes nothing back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_notification);

		Initial();

		initialDialog();

		InitialHandler();
		
		ResumeSetting();
		
		SetAction();

		// Starts the two-stage background loading that ends with the app rows shown in
		// Layout_AppView.
		LoadApp();
		
		
	}

}
