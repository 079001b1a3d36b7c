package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

public class Blackbox extends Activity{

	private boolean eachClientReconnecting;
	private boolean eachClientReconnecting2;
	private boolean eachClientReconnecting3;
	private boolean eachClientReconnecting4;
	private boolean isModeChanging = false;
	private SharedPreferences sharedPreferences;

	private String err = null;
	private int cMode = -1;
	
	/**
	 * The Activity calls this only the first time an id is shown and reuses that dialog afterwards
	 * unless it is removed. Dialogs that read `err` here keep the text `err` held at that moment.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// The try only covers building the dialog. The click and key listeners run later, outside
		// it, so exceptions thrown there are not caught here.
		try {

			Common.log_v(id + "");

			switch (id) {
			case 1002:
				// Connection failure dialog. Retry reruns the connect routine that matches
				// `cMode`.
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.wizard_connecting_fail)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// retry with the connection routine of the current mode
						if(cMode ==100000)
						{
							connect(false);
						}else if(cMode == 100001)
						{
							connectClient(false);
						}else if(cMode == 100002)
						{
							connectClient2(false);	
						}else if(cMode == 100003)
						{
							connectClient3(false);	
						}
						}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Queued 1002 messages are dropped before `reset(true)`. The null check
						// covers a handler that has not been created yet.
						if (mHandler != null) {
							mHandler.removeMessages(1002);
						}
						reset(true);
					}
				})
				.create();
			case 1:
				// Same retry mapping as 1002, but Cancel only closes the dialog and neither clears
				// messages nor resets.
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(cMode ==100000)
						{
							connect(false);
						}else if(cMode == 100001)
						{
							connectClient(false);
						}else if(cMode == 100002)
						{
							connectClient2(false);	
						}else if(cMode == 100003)
						{
							connectClient3(false);	
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.create();
			case 1001:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.blackbox_no_wifi)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						connectWifi();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.create();
			case 301:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.blackbox_no_device)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// This only works while this Activity is hosted inside `Main`. Any other
						// parent fails the cast when OK is pressed.
						Main parent = (Main) Blackbox.this.getParent();
						parent.changeView(Home.class);
					}
				})
				.create();
			case 2222:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.preview_cancel)
				.setPositiveButton(R.string.alert_dialog_yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goHome();
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			case 500001:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								goHome();
							}
						})
						.create();
			case 515:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.do_format_device)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only 100000 and 100001 use `formatDevice`. Every other `cMode`,
						// including -1, takes the AP variant.
						if (cMode == 100000 || cMode == 100001) {
							formatDevice();
						} else {
							formatDeviceAP();
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			case 700:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_timeset)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Same split as format: 100000 and 100001 use `setTimeDevice`, and
						// everything else uses the AP variant.
						if (cMode == 100000 || cMode == 100001) {
							setTimeDevice();
						} else {
							setTimeDeviceAP();
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			case 525:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.fail_send_mms)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
				
					 }

				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Any key, on down or up, closes the dialog. Returning false leaves the key
					// unconsumed, so the default handling still runs.
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				})
				.create();
			case 522:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.image_sharing_alert)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// With GPS on, capture starts at once. Otherwise dialog 523 asks to enable
						// location first.
						if(Manager.mSystemManager.isGpsEnabled(Blackbox.this))
						{
							previewCapture(true);
						}
						else
						{
							showAlertDialog(523);
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							return false;
						}
				})
				.create();
			case 505:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 // Each retry dialog sets its own reconnecting flag before calling
						 // `startPreviewEX`, with true only in the matching argument position. 513
						 // pairs with the first, 505 with the second, 510 with the third and 512
						 // with the fourth.
						 eachClientReconnecting2 = true;
						 startPreviewEX(false, true, false,false);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
				        }
				 })
				.create();
			case 510:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 eachClientReconnecting3 = true;
						 startPreviewEX(false, false, true,false);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
					    }
				 })
				.create();
			case 512:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 eachClientReconnecting4 = true;
						 startPreviewEX(false, false, false,true);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
					    }
				 })
				.create();
			case 513:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 eachClientReconnecting = true;
						 startPreviewEX(true, false, false,false);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
				        }
				 })
				.create();
			case 601:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_stop_msg)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopDevice();
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			case 602:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_stop_msg_ignore)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
			case 604:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_play_msg_ignore)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
			case 502:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.hotspotoff_alarm)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goHome();
				     }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Back on key down goes home. Returning false lets the dialog's own back
					// handling run as well.
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								&&event.getAction() == KeyEvent.ACTION_DOWN) {
							
							goHome();
						}
						return false;
					}
				})
				.create();
				case 503:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.invalidclient_alarm)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							goHome();
					     }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&&event.getAction() == KeyEvent.ACTION_DOWN) {
								
								goHome();
							}
							return false;
						}
					})
					.create();
				case 516:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_hotspot_change_success)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 // OK stores mode "100001", but Back stores "100000". `commit` writes
						 // synchronously, so the value is saved before `Main` receives 1029.
						 SharedPreferences.Editor editor = sharedPreferences.edit();
						 editor.putString("Connectmode", "100001");
						 editor.commit();
						 Main parent = (Main) getParent();
						 // `parent.mHandler` is dereferenced without a null check, unlike
						 // `mHandler` in the 1002 cancel path.
						 parent.mHandler.sendEmptyMessage(1029);
						 }
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
									 SharedPreferences.Editor editor = sharedPreferences.edit();
									 editor.putString("Connectmode", "100000");
									 editor.commit();
									 Main parent = (Main) getParent();
									 parent.mHandler.sendEmptyMessage(1029);
								}
								return false;
							}
					})
					.create();
				case 517:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_hotspot_change_fail)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeHotspotMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 // Declining the retry ends the mode change. The key listener below
							 // clears the same flag on any key event, not only Back.
							 isModeChanging = false;
							 dialog.dismiss();
						 }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							isModeChanging = false;
							return false;
						}
					})
					.create();
				case 521:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.apmode_alarm)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Yes starts the hotspot change directly. No and keys leave
							// `isModeChanging` untouched, unlike 517.
							changeHotspotMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
							 
						 }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							return false;
						}
					})
					.create();
				case 520:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.clientmode_alarm)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeClientMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
					   	 }
				     })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							return false;
						}
					})
					.create();
				case 518:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_client_change_success)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 // OK and Back both store "100000" and disconnect the hotspot, so leaving
						 // by Back has the same effect as OK.
						 SharedPreferences.Editor editor = sharedPreferences.edit();
						 editor.putString("Connectmode", "100000");
						 editor.commit();
					     disconnectHotspot();
						 }
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
									 SharedPreferences.Editor editor = sharedPreferences.edit();
									 editor.putString("Connectmode", "100000");
									 editor.commit();
									 disconnectHotspot();
								}
								return false;
							}
					})
					.create();
				case 519:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_client_change_fail)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeClientMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 // Same as 517: No, or any key event, clears `isModeChanging`.
							 isModeChanging = false;
							 dialog.dismiss();
						 }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							isModeChanging = false;
							return false;
						}
					})
					.create();
			case 523:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.gps_off_alarm_1)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 // Yes only turns the location sensor on and does not start a capture. No
						 // captures anyway, without location.
						 Manager.mSystemManager.setLocationSensor(Blackbox.this, true);
						 }
				 })
				 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 previewCapture(true);
						 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							return false;
						}
				})
				.create();
			default:
				break;
			}

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		// Reached for unknown ids and after a caught exception. The base `Activity` implementation
		// returns null.
		return super.onCreateDialog(id);
	}
	
	
	
}
