/*
 * Lets the user pick an image or video source for a destination code given in the launching
 * intent. It then routes the result through optional crop or filter screens, and either returns it
 * to the caller or forwards it to PublishActivity. onCreate reads the intent extras and, on first
 * creation only, calls chooseImage, which shows a source dialog or directly opens a camera or a
 * content picker. Every screen it opens reports back through onActivityResult, which picks the
 * next step from the request code, mDest, the media type and mFlag. These fields are saved and
 * restored with the instance state, so the chain survives recreation, and most paths end in done,
 * publish or cancel, which finish the activity.
 */
package com.torlaren.hzt.yuan.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.system.DownloadedImageManager;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.util.StorageUtil;
import com.torlaren.hzt.yuan.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that helps user to choose an image source for setting system cover and user icon, more than that,
 * the big part of this activity is also about image editing and uploading.
 */
public class ImageChooseActivity extends BaseActivity {

	/**
	 * Intent extra with the in-app camera flags; its key is also reused as the saved-state key for
	 * the same value.
	 */
	public static final String IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS = "com.torlaren.hzt.imagechoose.cameraflag";
	/**
	 * Intent extra choosing the camera device; its key is also reused as the saved-state key.
	 */
	public static final String IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG = "com.torlaren.hzt.imagechoose.camera.device.flag";

	// camera
	public static final int CAMERA_DEVICE_REAR = 0;
	/**
	 * Values for the camera device extra; only the front value changes anything, and only for the
	 * icon destination in startCamera.
	 */
	public static final int CAMERA_DEVICE_FRONT = 1;

	// Destination for image choose
	/** for cover */
	public static final int IMAGE_DEST_COVER = 0;
	/** for icon */
	public static final int IMAGE_DEST_ICON = 1;
	/** for system cover */
	public static final int IMAGE_DEST_SYSTEM_COVER = 10;
	/** for publish a feed */
	public static final int IMAGE_DEST_PUBLISH = 20;
	/** for operation to choose an image from gallery. */
	public static final int IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY = 30;
	/** for operation to choose a video from gallery. */
	public static final int IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY = 31;
	/** for image editing interface before publishing it in a session */
	public static final int IMAGE_DEST_SESSION = 40;

	/**
	 * Keys for the saved instance state; the camera flags, device flag and video length type reuse
	 * their intent extra keys instead.
	 */
	private static final String SAVED_BUNDLE_DEST = "com.torlaren.hzt.image_choose.dest";
	private static final String SAVED_BUNDLE_STREAM_URI = "com.torlaren.hzt.image_choose.stream_uri";
	private static final String SAVED_BUNDLE_URI = "com.torlaren.hzt.image_choose.uri";
	private static final String SAVED_BUNDLE_USER_ID = "com.torlaren.hzt.image_choose.userid";
	private static final String SAVED_BUNDLE_FLAG = "com.torlaren.hzt.image_choose.flag";
	private static final String SAVED_BUNDLE_IS_VIDEO = "com.torlaren.hzt.image_choose.is_video";

	/**
	 * Destination code stored by chooseImage; it selects the dialog, the camera flags and how each
	 * result is routed. It stays 0, the cover value, until chooseImage or onRestoreInstanceState
	 * sets it.
	 */
	private int mDest;
	/**
	 * Flags for the in-app camera; 0 means none were supplied and is replaced by 8 for the publish
	 * destination.
	 */
	private int mCameraFlag;
	private int mCameraDeviceFlag;
	/**
	 * Length limitation passed unchanged to entryCamera; it defaults to 2 when the extra or saved
	 * value is absent.
	 */
	private int mVideoLengthType;
	/**
	 * Content URI of the last picker result; crop and filter use it when no file path could be
	 * resolved, and it also lets a camera result go on without a path.
	 */
	private Uri picStreamUri;
	/**
	 * Output URI handed to the system camera; its path becomes the photo's file path when the
	 * camera returns.
	 */
	private Uri pictureUri;
	private String mUserId;	// Passed on to the system cover chooser
	/**
	 * From EXTRA_FLAG, default true. For filter and video results, true forwards to
	 * PublishActivity and false returns to the caller; for the cover dialog it selects the item
	 * array.
	 */
	private boolean mFlag = true;
	/**
	 * Set by whichever picker was opened last, so the picked result is read as a video or an
	 * image.
	 */
	private boolean isVideo = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_chooser_activity);

		// When the inherited mInitViewFail is set, no extras are read and no source is started.
		if (!mInitViewFail) {
			Intent intent = getIntent();
			// A missing type falls back to the icon destination.
			int type = intent.getIntExtra(EXTRA_TYPE, IMAGE_DEST_ICON);
			mUserId = intent.getStringExtra(EXTRA_STRING);
			mFlag = intent.getBooleanExtra(EXTRA_FLAG, true);
			mCameraFlag = intent.getIntExtra(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, 0);
            mCameraDeviceFlag = intent.getIntExtra(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG, CAMERA_DEVICE_REAR);

            mVideoLengthType = intent.getIntExtra("com.torlaren.hzt.camera_activity.length_limitation", 2);

			// Only on first creation: after recreation the dialog or the opened screen is already
			// in flight and its result arrives in onActivityResult, so calling chooseImage again
			// would open a second source.
			if (savedInstanceState == null) {
				chooseImage(type);
			}
		}
	}
	

	/**
	 * Builds the source dialogs requested through the legacy dialog ids. All three use the same
	 * click and cancel listeners, so the item order in each array must match the listener's
	 * switch. Id 20 is the value chooseImage passes to showDialogEx for publishing with the system
	 * camera.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_ID_IMAGE_SOURCE_COVER) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_cover_chooser_title)
					.setOnCancelListener(new ImageSourceChooserOnCancelListener());
			// mFlag picks between two item arrays for the cover dialog.
			if (mFlag) {
				builder.setItems(R.array.cover_chooser_items, new ImageSourceChooserOnClickListener());
			} else {
				builder.setItems(R.array.settings_image_chooser_items, new ImageSourceChooserOnClickListener());
			}
			dialog = builder.create();
		} else if (id == DIALOG_ID_IMAGE_SOURCE_ICON) {
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.settings_icon_chooser_title)
			.setItems(R.array.settings_image_chooser_items, new ImageSourceChooserOnClickListener())
			.setOnCancelListener(new ImageSourceChooserOnCancelListener())
			.create();
		} else if (id == 20) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.home_timeline_share_photo)
					.setItems(R.array.settings_image_chooser_items, new ImageSourceChooserOnClickListener())
					.setOnCancelListener(new ImageSourceChooserOnCancelListener())
					.create();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so these saved values override the ones just read from the intent;
		// the length type falls back to 2 as in onCreate.
		mDest = savedInstanceState.getInt(SAVED_BUNDLE_DEST);
		picStreamUri = savedInstanceState.getParcelable(SAVED_BUNDLE_STREAM_URI);
		pictureUri = savedInstanceState.getParcelable(SAVED_BUNDLE_URI);
		mUserId = savedInstanceState.getString(SAVED_BUNDLE_USER_ID);
		mFlag = savedInstanceState.getBoolean(SAVED_BUNDLE_FLAG);
		mCameraFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS);
        mCameraDeviceFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG);
		isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_IS_VIDEO);
        mVideoLengthType = savedInstanceState.getInt("com.torlaren.hzt.camera_activity.length_limitation", 2);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// mDest must be saved because onCreate skips chooseImage on recreation; without it mDest
		// would stay 0 and results would be routed as for a cover.
		outState.putInt(SAVED_BUNDLE_DEST, mDest);
		outState.putParcelable(SAVED_BUNDLE_STREAM_URI, picStreamUri);
		// pictureUri is chosen before the system camera starts, so it must survive recreation
		// while the camera is in front, or the camera result would cancel.
		outState.putParcelable(SAVED_BUNDLE_URI, pictureUri);
		outState.putString(SAVED_BUNDLE_USER_ID, mUserId);
		outState.putBoolean(SAVED_BUNDLE_FLAG, mFlag);
		outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, mCameraFlag);
        outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG, mCameraDeviceFlag);
		outState.putBoolean(SAVED_BUNDLE_IS_VIDEO, isVideo);
        outState.putInt("com.torlaren.hzt.camera_activity.length_limitation", mVideoLengthType);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Handles an item picked in a dialog from onCreateDialog: it reports the click, starts the
	 * chosen source, then dismisses the dialog.
	 */
	private class ImageSourceChooserOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positions follow the string arrays: 0 camera, 1 gallery, 2 system covers.
			switch (which) {
				case 0:
					HztApp.clickEReport("打开相机");
					startCamera();
					break;
				case 1:
					startImagePicker();
					HztApp.clickEReport("打开相册");
					break;
				case 2:
				{
					HztApp.clickEReport("打开相册");
					Intent intent = new Intent(ImageChooseActivity.this, SystemCoversActivity.class);
					if (mUserId != null) {
						intent.putExtra(EXTRA_STRING, mUserId);
					}
					// Passes the current title on to SystemCoversActivity; its result comes back
					// as REQUEST_CHANGE_COVER_FROM_SYSTEM and is returned to the caller with the
					// system cover type.
					startActivityForResultWithTitle(intent, REQUEST_CHANGE_COVER_FROM_SYSTEM, curTitle, curTitlePicId);
				}
					break;
				default:
					break;
			}
			dialog.dismiss();
		}
	}

	/**
	 * Cancelling a source dialog ends the activity with RESULT_CANCELED, since nothing else is on
	 * screen.
	 */
	private class ImageSourceChooserOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel();
		}
	}

	/**
	 * Opens the system camera or the in-app camera, with camera flags depending on the destination.
	 */
	private void startCamera() {

		// With the system camera, the photo is written to a new URI kept in pictureUri. Without
		// mounted external storage, only a toast is shown.
		if (SystemUtil.useSystemCamera()) {
			if(StorageUtil.isExtMediaMounted()){
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			pictureUri = DownloadedImageManager.getInstance().createPhotoUri();

			i.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
			startActivityForResult(i, REQUEST_CAMERA_WITH_DATA);
			} else {
                activityToast.show(R.string.camera_err_no_sdcard, Toast.LENGTH_SHORT);
            }
		} else {
			// Publishing uses mCameraFlag, with 0 replaced by 8. Every other destination starts
			// from 2 and adds 1 for the icon with the front device. For example, icon plus
			// CAMERA_DEVICE_FRONT gives 2 | 1 = 3, and publish with flag 0 gives 8.
			int entryFuncFlag = 0;
			if (mDest == IMAGE_DEST_PUBLISH) {
				entryFuncFlag = mCameraFlag;
				if (entryFuncFlag == 0) {
					entryFuncFlag |= 8;
				}
			} else {
				entryFuncFlag = 2;
				if (mDest == IMAGE_DEST_ICON && mCameraDeviceFlag == CAMERA_DEVICE_FRONT) {
                    entryFuncFlag |= 1;
                }
			}
			entryCamera(entryFuncFlag, mVideoLengthType);
		}
	}

	/**
	 * The image and video pickers share one request code, so isVideo records which one ran;
	 * onActivityResult then reads the matching media column and type.
	 */
	private void startImagePicker() {
		isVideo = false;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, REQUEST_PHOTO_PICKED_WITH_DATA);
	}

	private void startVideoPicker() {
		isVideo = true;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("video/*");
		startActivityForResult(i, REQUEST_PHOTO_PICKED_WITH_DATA);
	}

	/**
	 * Opens the crop screen with mDest as the crop type and either the file path or, when it is
	 * null, picStreamUri. source is the request code that produced the image, so backing out of
	 * crop can reopen that source.
	 */
	private void cropImage(int source, String imagePath) {
		Intent it = new Intent(this, CropImageActivity.class);
		it.putExtra(EXTRA_CROP_TYPE, mDest);
		if (imagePath != null) {
			it.putExtra(EXTRA_IMAGE_PATH, imagePath);
		} else {
			it.putExtra(EXTRA_URI, picStreamUri);
		}
		it.putExtra(EXTRA_IMAGE_SOURCE, source);
		startActivityForResult(it, REQUEST_CROP_IMAGE);
	}

	/**
	 * Same as cropImage but for the filter screen, with no crop type.
	 */
	private void filterImage(int source, String imagePath) {
		Intent it = new Intent(this, FilterImageActivity.class);
		if (imagePath != null) {
			it.putExtra(EXTRA_IMAGE_PATH, imagePath);
		} else {
			it.putExtra(EXTRA_URI, picStreamUri);
		}
		it.putExtra(EXTRA_IMAGE_SOURCE, source);
		startActivityForResult(it, REQUEST_FILTER_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Any exception below, including the one thrown for a video aimed at a cover or icon,
			// ends in the handler at the end, which cancels.
			try {
				String filePath = null;
				// Type is 1 for an image and 2 for a video, and stays 0 for the system cover
				// result; it picks the branch for the publish and session destinations below.
				int type = 0;
				switch (requestCode) {
					case REQUEST_CAMERA_WITH_DATA:
						// With the system camera the photo is at pictureUri and is treated as a
						// still image; a null pictureUri leaves nothing to read.
						if (SystemUtil.useSystemCamera()) {
							if (pictureUri != null) {
								filePath = pictureUri.getPath();
								type = 1;
							} else {
								cancel();
								return;
							}
						} else {
							/*
							 * The data may contain a list of image paths; it is preferred
							 * over the single path extra.
							 */
							if (data != null) {
								// The in-app camera reports its media type, defaulting to 1.
								type = data.getIntExtra(EXTRA_TYPE, 1);
								ArrayList<String> imagePathList
										= data.getStringArrayListExtra(EXTRA_SPLITTABLE_IMAGE_STRING_LIST);
								filePath = data.getStringExtra(EXTRA_STRING);
								if (imagePathList != null && imagePathList.size() > 0) {
									// A non-empty list goes straight to publishing, skipping crop
									// and filter, whatever mDest is.
									this.publish(imagePathList);
									return;
								} else if (filePath != null && new File(filePath).exists()) {
									// Any type other than 1 is refused for the cover, icon and
									// system cover destinations.
									if (type != 1 && (mDest == IMAGE_DEST_COVER
											|| mDest == IMAGE_DEST_ICON || mDest == IMAGE_DEST_SYSTEM_COVER)) {
										throw new RuntimeException("Type is video for cover and icon, impossible!");
									}
								} else {	// No images in data.
									cancel();
									return;
								}
							} else {
								cancel();
								return;
							}
						}
						break;
					case REQUEST_PHOTO_PICKED_WITH_DATA:
						// A picker result without a URI cannot be read; a toast explains this
						// before cancelling.
						if (data == null || data.getData() == null) {
							Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
							cancel();
							return;
						} else {
							String column;
							if (isVideo) {
								column = MediaStore.Video.Media.DATA;
								type = 2;
							} else {
								column = MediaStore.Images.Media.DATA;
								type = 1;
							}
							// The URI path is only a fallback; the query below replaces it with
							// the provider's DATA column when one can be read.
							filePath = data.getData().getPath();
							picStreamUri = data.getData();
							String[] filePathColumn = { column };
							// Any failure of the query, including a null cursor, is caught here
							// and leaves the URI path as filePath.
							try {
								Cursor cursor = getContentResolver().query(picStreamUri, filePathColumn, null, null, null);
								int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								cursor.moveToFirst();
								filePath = cursor.getString(columnIndex);
								cursor.close();
							} catch (Exception e) {
							}

							// A path with no file on disk is dropped, so later steps fall back to
							// picStreamUri.
							if (filePath != null) {
								File file = new File(filePath);
								if (file == null || !file.exists()) {
									filePath = null;
								}
							}
						}
						break;
					case REQUEST_CHANGE_COVER_FROM_SYSTEM:
						// The system cover screen returns its chosen value in EXTRA_STRING, which
						// goes back to the caller with the system cover type.
						done(IMAGE_DEST_SYSTEM_COVER, data.getStringExtra(EXTRA_STRING));
						break;
					default:
						break;
				}

				// Picker results always go on, since picStreamUri was just set; camera results go on
				// only with a file path or an earlier stream URI. cropImage and filterImage fall back
				// to picStreamUri when filePath is null.
				if (requestCode == REQUEST_PHOTO_PICKED_WITH_DATA
						|| (requestCode == REQUEST_CAMERA_WITH_DATA && (filePath != null || picStreamUri != null))) {
					// The gallery image destination always goes through the filter screen.
					if (mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY) {
						filterImage(requestCode, filePath);
					} else if (mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY) {
						// 52428800 bytes is 50 × 1024 × 1024, a 50 MiB cap; larger videos cancel
						// the activity.
						// A content address with no file on disk gives no video to size or send.
						if (filePath == null) {
							Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
							cancel();
						} else if (new File(filePath).length() > 52428800L) {
							Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
							cancel();
						} else if (mFlag) {
							publish(filePath, true);
						} else {
							done(filePath, true);
						}
					} else if (mDest == IMAGE_DEST_PUBLISH || mDest == IMAGE_DEST_SESSION) {
						// A video over the 50 MiB cap cancels; otherwise mFlag chooses between
						// publishing and returning it. An image goes through the filter screen.
						if (type == 2) {
							if (new File(filePath).length() > 52428800L) {
								Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
								cancel();
							} else if (mFlag) {
								publish(filePath, true);
							} else {
								done(filePath, true);
							}
						} else if (type == 1){
							filterImage(requestCode, filePath);
						}
					} else {
						// Cover, icon and system cover images are cropped before they are
						// returned.
						cropImage(requestCode, filePath);
					}
				} else if (requestCode == REQUEST_CROP_IMAGE || requestCode == REQUEST_FILTER_IMAGE) {
					// The crop and filter screens return the edited image's path in EXTRA_STRING.
					String imgPath = data.getStringExtra(EXTRA_STRING);
					// A crop result returns to the caller with mDest as its type; a filter result
					// goes to publishing when mFlag is true, and back to the caller otherwise.
					if (requestCode == REQUEST_CROP_IMAGE) {
						done(imgPath);
					} else {
						if (mFlag) {
							publish(imgPath, false);
						} else {
							done(imgPath, false);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				cancel();
			}
		} else {
			// Any result other than OK: direct sources cancel, while crop and filter may send the
			// user back to their source.
			switch (requestCode) {
			case REQUEST_CAMERA_WITH_DATA:
			case REQUEST_PHOTO_PICKED_WITH_DATA:
			case REQUEST_CHANGE_COVER_FROM_SYSTEM:
				cancel();
				break;
			// Crop and filter return image_source when backed out of, and the user goes back to
			// that source: the camera or the picker. Any other value, or no data, cancels.
			case REQUEST_CROP_IMAGE:
			case REQUEST_FILTER_IMAGE:
				if (data == null) {
					cancel();
					return;
				}
				int source = data.getIntExtra(EXTRA_IMAGE_SOURCE, -1);
				switch (source) {
				case REQUEST_CAMERA_WITH_DATA:
					startCamera();
					break;
				case REQUEST_PHOTO_PICKED_WITH_DATA:
					// Gallery destinations reopen their own picker, so a video destination gets
					// the video picker again; all others reopen the image picker.
					if (mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY) {
						startImagePicker();
					} else if (mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY) {
						startVideoPicker();
					} else {
						startImagePicker();
					}
					break;
				default:
					cancel();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Choose image.
	 *
	 * @param toSet the destination of the chosen image
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void chooseImage(int toSet) {
		mDest = toSet;
		switch (mDest) {
		case IMAGE_DEST_COVER:
			// The inflated layout replaces the dialog window's content, so the title and list come
			// from alertdialog_layout rather than from the builder.
			final View coverView = LayoutInflater.from(this).inflate(R.layout.alertdialog_layout,null);
			final AlertDialog coverDialog=new AlertDialog.Builder(this).create();
			coverDialog.show();			
			coverDialog.setCancelable(true);
			// Cancelling ends the activity; picking an item only dismisses the dialog, which does
			// not call this listener.
			coverDialog.setOnCancelListener(new ImageSourceChooserOnCancelListener());
			Window coverWindow = coverDialog.getWindow();
			coverWindow.setContentView(coverView);	
			
			// SimpleAdapter maps each row's "title" key onto the alert_dialog_item view.
			final SimpleAdapter coverAdapter =new SimpleAdapter(this,getCoverSourceItems(mFlag),R.layout.alertdialog_item_layout,
					new String[]{"title"},
					new int[]{R.id.alert_dialog_item});

			TextView coverTitleView=(TextView)coverView.findViewById(R.id.titleView);
			coverTitleView.setText(R.string.settings_cover_chooser_title);
			ListView coverListView=(ListView)coverView.findViewById(R.id.list_view);
			coverListView.setAdapter(coverAdapter);

			coverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					coverDialog.dismiss();
					// Positions follow getCoverSourceItems: 0 camera, 1 gallery, 2 system covers.
					switch (position) {
						case 0:
							startCamera();
							break;
						case 1:
							startImagePicker();
							break;
						case 2:
						{
							Intent intent = new Intent(ImageChooseActivity.this, SystemCoversActivity.class);
							if (mUserId != null) {
								intent.putExtra(EXTRA_STRING, mUserId);
							}
							startActivityForResultWithTitle(intent, REQUEST_CHANGE_COVER_FROM_SYSTEM, curTitle, curTitlePicId);
						}
							break;
						default:
							break;
					}



				}
			});
			break;
		case IMAGE_DEST_ICON:
			
			final View iconView = LayoutInflater.from(this).inflate(R.layout.alertdialog_layout,null);
			final AlertDialog iconDialog=new AlertDialog.Builder(this).create();
			iconDialog.show();			
			iconDialog.setCancelable(true);
			iconDialog.setOnCancelListener(new ImageSourceChooserOnCancelListener());
			Window iconWindow = iconDialog.getWindow();
			iconWindow.setContentView(iconView);	
			
			final SimpleAdapter iconAdapter =new SimpleAdapter(this,getIconSourceItems(),R.layout.alertdialog_item_layout,
					new String[]{"title"},
					new int[]{R.id.alert_dialog_item});

			TextView iconTitleView=(TextView)iconView.findViewById(R.id.titleView);
			iconTitleView.setText(R.string.settings_icon_chooser_title);
			
			ListView iconListView=(ListView)iconView.findViewById(R.id.list_view);
			iconListView.setAdapter(iconAdapter);

			iconListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// The positions lead to the same three actions as in the cover list, with rows
					// from getIconSourceItems.
					iconDialog.dismiss();
					switch (position) {
						case 0:
							startCamera();
							break;
						case 1:
							startImagePicker();
							break;
						case 2:
						{
							Intent intent = new Intent(ImageChooseActivity.this, SystemCoversActivity.class);
							if (mUserId != null) {
								intent.putExtra(EXTRA_STRING, mUserId);
							}
							startActivityForResultWithTitle(intent, REQUEST_CHANGE_COVER_FROM_SYSTEM, curTitle, curTitlePicId);
						}
							break;
						default:
							break;
					}



				}
			});
			break;
		case IMAGE_DEST_PUBLISH:
		{
			// A zero flag becomes 8. With the system camera, the 8 bit shows dialog 20 and its
			// absence opens the camera directly. For example, mCameraFlag 0 gives 8, so the dialog
			// shows; mCameraFlag 2 lacks the 8 bit, so the camera starts.
			int publishFlag = mCameraFlag;
			if (publishFlag == 0) {
				publishFlag |= 8;
			}

			if (SystemUtil.useSystemCamera()) {
				if ((publishFlag & 8) == 0) {
					startCamera();
				} else {
					showDialogEx(20);
				}
			} else {
				entryCamera(publishFlag, mVideoLengthType);
			}
		}
			break;
		case IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY:
			startImagePicker();
			break;
		case IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY:
			startVideoPicker();
			break;
		case IMAGE_DEST_SESSION:
		{
			// Same system camera launch as in startCamera, without its flag logic. The in-app
			// camera gets mCameraFlag unless it is 22, in which case it gets 0.
			if (SystemUtil.useSystemCamera()) {
				if(StorageUtil.isExtMediaMounted()){
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				pictureUri = DownloadedImageManager.getInstance().createPhotoUri();

				i.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
				startActivityForResult(i, REQUEST_CAMERA_WITH_DATA);
				} else {
                    activityToast.show(R.string.camera_err_no_sdcard, Toast.LENGTH_SHORT);
                }
			} else {
				int entryFuncFlag = 0;
				if (mCameraFlag != 22) {
					entryFuncFlag |= mCameraFlag;
				}
				entryCamera(entryFuncFlag, mVideoLengthType);
			}
		}
				break;
		default:
			break;
		}
	}

	
	/**
	 * Row titles for the cover dialog, in the position order that its click handler switches on.
	 */
	private List<HashMap<String,Object>> getCoverSourceItems(boolean mFlag){
		List<HashMap<String,Object>> mHashMaps =new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;
		map=new HashMap<String, Object>();
		map.put("title", "拍照上传");
		mHashMaps.add(map);
		
		map=new HashMap<String, Object>();
		map.put("title", "手机相册");
		mHashMaps.add(map);
		
		map=new HashMap<String, Object>();
		map.put("title", "系统设置");
		mHashMaps.add(map);
		return  mHashMaps;	
	}

	/**
	 * Row titles for the icon dialog, in the position order that its click handler switches on.
	 */
	private List<HashMap<String,Object>> getIconSourceItems(){
		List<HashMap<String,Object>> mHashMaps =new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;
		map=new HashMap<String, Object>();
		map.put("title", "拍照上传");
		mHashMaps.add(map);
		
		map=new HashMap<String, Object>();
		map.put("title", "手机相册");
		mHashMaps.add(map);
		
		map=new HashMap<String, Object>();
		map.put("title", "不想设置");
		mHashMaps.add(map);
		return  mHashMaps;
	}
	
	/**
	 * Returns the system cover result with the given type and value, then finishes.
	 */
	private void done(int type, String url) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_STRING, url);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns an edited image with mDest as its type, so the caller can tell which destination it
	 * belongs to.
	 */
	private void done(String imagePath) {
		
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, mDest);
		intent.putExtra(EXTRA_STRING, imagePath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Like done(String), plus EXTRA_FLAG telling the caller whether the path is a video.
	 */
	private void done(String imagePath, boolean isVideo) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, mDest);
		intent.putExtra(EXTRA_STRING, imagePath);
		intent.putExtra(EXTRA_FLAG, isVideo);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Hands one path to PublishActivity with type 1, the video flag and the previous title, then
	 * finishes with RESULT_OK and no data.
	 */
	private void publish(String imagePath, boolean isVideo) {
		Intent it = new Intent(this, PublishActivity.class);
		it.putExtra(EXTRA_STRING, imagePath);
		it.putExtra(EXTRA_TYPE, 1);
		it.putExtra(EXTRA_FLAG, isVideo);
		startActivityWithTitle(it, preTitle, preTitlePicId);
		setResult(RESULT_OK, null);
		finish();
	}

	/**
	 * The list form puts the image paths in EXTRA_OBJECT and always sets the video flag to false.
	 */
	private void publish(ArrayList<String> images) {
		Intent it = new Intent(this, PublishActivity.class);
		it.putStringArrayListExtra(EXTRA_OBJECT, images);
		it.putExtra(EXTRA_TYPE, 1);
		it.putExtra(EXTRA_FLAG, false);
		startActivityWithTitle(it, preTitle, preTitlePicId);
		setResult(RESULT_OK, null);
		finish();
	}

	/**
	 * Ends the activity with RESULT_CANCELED and no data.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
