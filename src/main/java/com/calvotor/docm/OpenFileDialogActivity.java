/*
 * A full-screen landscape activity lets the user pick one image from the external media store. On
 * creation it reads every image row, groups the rows by bucket into album names with counts, and
 * adds that list below a status bar once the root view has been laid out. Tapping an album
 * replaces the list with a grid of micro thumbnails for that bucket, and the status button brings
 * the list back. Tapping a thumbnail decodes the full image and shows it in a dialog with its
 * size. When neither side exceeds MaxImageSize, the dialog offers a button that finishes with
 * RESULT_OK and the image's content URI in the "FILE_URL" extra; the cancel button finishes with
 * RESULT_CANCELED. galleryLayout_ and galleryGridView_ are non-null only while a grid is shown,
 * and the click handlers test them to tell which view is on screen.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OpenFileDialogActivity extends Activity
{
	//内部ストレージか外部ストレージか
	static public final int MediaPlace_Internal = 0;
	static public final int MediaPlace_External = 1;
	
	//サムネイルのパディング
	public static final int ThumbnailPadding = 5;
	
	//最大画像サイズ
	public static final int MaxImageSize = 1024;

	//ギャラリー用レイアウト
	LinearLayout galleryLayout_ = null;
	//ギャラリー用グリッドビュー
	GridView galleryGridView_ = null;
	//ギャラリービューの格納レイアウト
	LinearLayout linearLayout_;
	//ステータスボタン
	Button statusButton_;
	
	//ギャラリーID
	int galleryId_;
	
	//状態表示テキスト
	TextView title_;
	
	//キャンセルボタン
	ImageButton cancel_;
	
	//アルバム一覧のリスト
	ListView albumListView_;	
		
	//アイテムに紐付く情報
	public class BucketItem
	{
		/**
		 * Holds the BUCKET_ID shared by the images grouped here.
		 */
		public long id_;
		public String name_;
		/**
		 * Number of image rows seen with this bucket id; starts at 1 when the item is created.
		 */
		public int count_;
		/**
		 * This overloads Object.equals instead of overriding it, so List.indexOf and similar calls
		 * never use it; lastIndexOf compares id_ directly instead.
		 */
		public boolean equals(Long id)
		{
			return id == id_;
		}
	};

	//ギャラリー削除
	void removeGalleryView()
	{
		// Clearing both fields is what marks the grid as gone; the status button and the album
		// click handler both test them.
		linearLayout_.removeView(galleryLayout_);
		galleryLayout_ = null;
		galleryGridView_ = null;
	}
	
	//リストビュー用アダプタ
	public class ListViewBucketAdapter extends ArrayAdapter<BucketItem>
	{
		/**
		 * Holding the activity weakly means a row cannot be inflated once it has been collected;
		 * getView then hands back the null convertView.
		 */
		private final WeakReference<Activity> activity_;
		private final int textLayoutResourceId_;
		private final List<BucketItem> buckets_;

		public ListViewBucketAdapter(Activity context, int textLayoutResourceId, List<BucketItem> buckets)
		{
			super(context, textLayoutResourceId, buckets);
			activity_ = new WeakReference<Activity>(context);
			buckets_ = buckets;
			textLayoutResourceId_ = textLayoutResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			// Rows are inflated only when no recycled view is given, and the tag keeps the label
			// view so that recycled rows skip the lookup.
			if(view == null)
			{
				Activity activity = activity_.get();
				if(activity == null)
				{
					return convertView;
				}
				int labelId = Resources.getIdResource(activity, "label");
				LayoutInflater inflator = activity.getLayoutInflater();
				view = inflator.inflate(textLayoutResourceId_, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.textView_ = (TextView)view.findViewById(labelId);
				view.setTag(viewHolder);
			}

			// A row whose position is out of range keeps its old text; otherwise a bucket named
			// Camera with 12 images shows "Camera (12)".
			if(position >= 0 && position < buckets_.size() && view != null)
			{
				ViewHolder holder = (ViewHolder)view.getTag();
				BucketItem item = buckets_.get(position);
				holder.textView_.setText(String.format("%s (%d)", item.name_, item.count_));
			}
			
			return view;
		}
		
		class ViewHolder
		{
			protected TextView textView_;
		}
	};
	
	//ギャラリー用アダプタ
	public class GalleryAdapter extends BaseAdapter
	{
		private final ContentResolver contentResolver_;
		/**
		 * Media-store _ID values of the images in one bucket, in cursor order.
		 */
		private final List<Long> items_;
		private int imageSize_;
		
		public GalleryAdapter(ContentResolver contentResolver, List<Long> items, int imageSize)
		{
			contentResolver_ = contentResolver;
			items_ = items;
			imageSize_ = imageSize;
		}
		
		@Override
		public int getCount()
		{
			return items_.size();
		}

		@Override
		public Object getItem(int position)
		{
			return (position >= 0 && position < items_.size()) ? items_.get(position) : null; 
		}

		@Override
		public long getItemId(int position)
		{
			// The item id is the image _ID itself, so the grid's click listener can build the
			// content URI straight from its id argument; out of range gives -1.
			return (position >= 0 && position < items_.size()) ? items_.get(position) : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView = null;
			if(convertView == null)
			{
				imageView = new ImageView(UnityPlayer.currentActivity.getApplicationContext());
				// Each cell is 10 pixels smaller than the tile size, so a 136 px tile gives a 126
				// x 126 cell, leaving 116 px for the thumbnail after 5 px of padding on each side.
				imageView.setLayoutParams(new AbsListView.LayoutParams(imageSize_ - 10, imageSize_ - 10));
				imageView.setPadding(ThumbnailPadding, ThumbnailPadding, ThumbnailPadding, ThumbnailPadding);
				imageView.setBackgroundColor(Color.WHITE);
			}
			else
			{
				imageView = (ImageView)convertView;
			}

			// A recycled cell drops its old thumbnail, so an item without one shows none.
			imageView.setImageBitmap(null);
			if(position >= 0 && position < items_.size())
			{
				// The thumbnail is fetched synchronously for every cell that gets bound; on a null
				// result the cell stays plain white.
				Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(contentResolver_, items_.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if(bmp != null)
				{
					imageView.setImageBitmap(bmp);
				}
			}

			return imageView;
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The theme and the no-title feature are set before setContentView, since a window feature
		// cannot be requested after content has been added.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		galleryId_ = Resources.getIdResource(this, "album_gallery");

		Context context = getApplicationContext();
		
		linearLayout_ = new LinearLayout(context);
		linearLayout_.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout_.setOrientation(LinearLayout.VERTICAL);
		
		//画面サイズ
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Converts 50 dp to pixels; at density 2.0 the bar is 100 px tall, and the same value
		// sizes the cancel button and is subtracted by calcListViewHeight.
		final int statusBarHeight = (int)(50.0f * metrics.density);
		
		//ステータスバー
		FrameLayout statusBar = new FrameLayout(context);
		statusButton_ = new Button(context, null, android.R.attr.buttonStyle);
		final int albumRootNameId = Resources.getStringResource(this, "album_root");
		statusButton_.setText(albumRootNameId);
		statusBar.addView(statusButton_, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, statusBarHeight, Gravity.LEFT | Gravity.CENTER));
	
		//タイトル
		title_ = new TextView(context);
		title_.setTextAppearance(context, android.R.style.TextAppearance_StatusBar_Title);
		statusBar.addView(title_, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, statusBarHeight, Gravity.CENTER));
		
		cancel_ = new ImageButton(context,  null, android.R.attr.buttonStyle);
		cancel_.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		statusBar.addView(cancel_, new FrameLayout.LayoutParams(statusBarHeight, statusBarHeight, Gravity.RIGHT));
		
		//rootlayoutにステータスバーを追加
		linearLayout_.addView(statusBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, statusBarHeight));
		
		//アルバムリスト
		albumListView_ = createAlbumListView();

		setContentView(linearLayout_);
		
		//ステータスボタン処理
		statusButton_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// With no grid shown, the album list is already visible, so the button has nothing
				// to do.
				if(galleryGridView_ == null)
				{
					//ギャラリーが表示されてないので何もしない
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							//ギャラリーが表示中か調べる
							if(galleryLayout_ != null)
							{
								//ギャラリーを削除してアルバムリストに戻る
								removeGalleryView();
								
								statusButton_.setText(albumRootNameId);
								title_.setText("");
								
								//アルバムリスト表示
								int gridHeight = calcListViewHeight(linearLayout_, statusBarHeight);
								// The list is re-added with a height measured now, because it was
								// removed from the layout when the grid opened.
								linearLayout_.addView(albumListView_, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridHeight));
								albumListView_.setVisibility(View.VISIBLE);
								
							}
						}
					});
				}
			}
		});
		
		//キャンセルボタンクリック
		cancel_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		//アルバムリスト表示
		linearLayout_.post(new Runnable()
		{
			public void run()
			{
				int gridHeight = calcListViewHeight(linearLayout_, statusBarHeight);
				linearLayout_.addView(albumListView_, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridHeight));
			}
		});
    }
	
	//リストビューの高さ計算
	private int calcListViewHeight(LinearLayout parent, int statusBarHeight)
	{
		Rect rect = new Rect();
		parent.getWindowVisibleDisplayFrame(rect);
		// Height left under the status bar, clamped at 0: a 1080 px visible frame with a 100 px
		// bar gives 980.
		return Math.max(0, (rect.bottom - rect.top) - statusBarHeight);
	}
	
	//データの最後を探す
	private int lastIndexOf(List<BucketItem> list, long id)
	{
		// The cursor is sorted by BUCKET_ID, so rows of one bucket arrive together; scanning from
		// the end finds the matching item at the first index checked. Gives -1 when the id is
		// absent.
		for(int i = list.size() - 1; i >= 0; i--)
		{
			if(list.get(i).id_ == id)
			{
				return i;
			}
		}
		return -1;
	}
	
	//ひとまず外部ストレージの画像をすべて取得する 
	private Uri getContentUri()
	{
		// The bucket query, the per-bucket query, the title query and the returned URI all derive
		// from this one URI, so they stay consistent.
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}
	
	//アルバムList生成
	private ListView createAlbumListView()
	{
		// A null projection fetches every column. Ordering by BUCKET_ID is what keeps each
		// bucket's rows adjacent for lastIndexOf.
		Cursor cursor = managedQuery(
				getContentUri(),
				null,
				null,
				null,
				MediaStore.Images.Media.BUCKET_ID);

		List<BucketItem> buckets = new ArrayList<BucketItem>();
		// A null or empty cursor leaves the bucket list empty, and the list view then shows no
		// rows.
		if(cursor != null && cursor.moveToFirst())
		{
			do
			{
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				long id = cursor.getLong(columnIndex);
				
				// Rows with bucket ids 7, 7, 9 yield two items: 7 with count 2 and 9 with count 1;
				// the name comes from the first row of each bucket.
				int pos = lastIndexOf(buckets, id);
				if(pos < 0)
				{
					//BucketIDに紐付くItemがなければ新規作成
					BucketItem item = new BucketItem();
					item.id_ = id;
					item.count_ = 1;
	
					columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					item.name_ = cursor.getString(columnIndex);
					buckets.add(item);
				}
				else
				{
					//BucketIDに紐付くItemが存在すれば、カウントアップ
					BucketItem item = buckets.get(pos);
					item.count_++;
				}
			}while(cursor.moveToNext());
		}

		Context context = getApplicationContext();
		
		final int textLayoutResourceId = Resources.getLayoutResource(this, "textlayout");
		ListView listView = new ListView(context);
		listView.setAdapter(new ListViewBucketAdapter(this, textLayoutResourceId, buckets));
		
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// ArrayAdapter's getItemId returns the position, so this loop finds the row whose
				// index equals id, which is the clicked row.
				BaseAdapter adapter = (BaseAdapter)parent.getAdapter();
				
				//選択アイテムを探す
				BucketItem item = null;
				for(int i = 0; i < adapter.getCount(); i++)
				{
					if(id == adapter.getItemId(i))
					{
						item = (BucketItem)adapter.getItem(i);
						break;
					}
				}
				
				//アイテムが選択されたときにはギャラリーを表示
				if(item != null)
				{
					// A grid already being shown blocks opening a second one.
					if(galleryLayout_ == null)
					{
						final BucketItem forRunnable = item; 
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								setImageGridView(forRunnable.id_, forRunnable.name_);
							}
						});
						
					}
				}
			}
		});
		
		return listView;
	}
	
	//画像用ギャラリー
	private void setImageGridView(long bucketID, String bucketName)
	{
		//リストを削除(子ビューが存在した場合、削除)
		if(galleryLayout_ != null)
		{
			removeGalleryView();
		}
		else
		{
			linearLayout_.removeView(albumListView_);
			albumListView_.setVisibility(View.GONE);
		}
		
		//バケット内の画像を探す
		String[] Projections = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID };
		String[] WhereParam = { Long.toString(bucketID) };
		// The bucket id is bound as a selection argument; the loop below checks each row's bucket
		// again before keeping its _ID.
		Cursor cursor = managedQuery(getContentUri(), Projections, MediaStore.Images.Media.BUCKET_ID + "=?", WhereParam, null);

		List<Long> items = new ArrayList<Long>();
		if(cursor.moveToFirst())
		{
			do
			{
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				long id = cursor.getLong(columnIndex);
				if(bucketID == id)
				{
					columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					items.add(cursor.getLong(columnIndex));
				}
			}while(cursor.moveToNext());
		}

		//ピクセル数と画面密度を取得
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		//指定画素サイズ
		int ImageSize = (int)(metrics.density * 20.0f + 0.5f) + 96;
		
		//列数
		int numColumns = 5;
		
		//タイルサイズを調べる
		int imageSize = albumListView_.getWidth() / 6;
		
		if(imageSize < ImageSize)
		{
			imageSize = ImageSize;
			numColumns = Math.max(albumListView_.getWidth() / imageSize, 1);
		}

		//ギャラリーレイアウトを構築
		galleryLayout_ = (LinearLayout)getLayoutInflater().inflate(Resources.getLayoutResource(this, "gallery"), null);
		
		//グリッドビューを生成
		galleryGridView_ = (GridView)galleryLayout_.findViewById(galleryId_);
		galleryGridView_.setNumColumns(numColumns);
		
	    //アダプタを設定
		galleryGridView_.setAdapter(new GalleryAdapter(getContentResolver(), items, imageSize));		

		//ギャラリーを追加
		linearLayout_.addView(galleryLayout_, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, albumListView_.getHeight()));

		final int textID = Resources.getStringResource(this, "album_return"); 
		statusButton_.setText(textID);
		title_.setText(bucketName);
		
		final OpenFileDialogActivity activity = this;
		
		//クリック
		galleryGridView_.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// id is the image _ID supplied by GalleryAdapter.getItemId.
				Uri uri = ContentUris.withAppendedId(getContentUri(), id);
				Bitmap bitmap;

				try
				{
					// The whole image is decoded at full size on the UI thread.
					bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
				}
				catch(Exception | OutOfMemoryError e)
				{
					// When the image cannot be decoded or does not fit in memory, the click does
					// nothing.
					return;
				}
				
				// Only images with both sides at most 1024 can be returned: 1024 x 768 qualifies,
				// while 1200 x 800 gets the warning text and no use button.
				boolean loadable = bitmap.getWidth() <= MaxImageSize && bitmap.getHeight() <= MaxImageSize; 

				Context context = activity.getApplicationContext();

				ImageView dialogImage = new ImageView(context);
				dialogImage.setImageBitmap(bitmap);
				dialogImage.setScaleType(ScaleType.FIT_CENTER);
				
				//画像情報
				TextView textView = new TextView(context, null, android.R.style.TextAppearance_Theme_Dialog);
				final int textId = Resources.getStringResource(activity, "album_image_info");
				textView.setText(String.format("%s (%d x %d)", activity.getResources().getText(textId), bitmap.getWidth(), bitmap.getHeight()));
				textView.setGravity(Gravity.CENTER);
				
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				if(loadable == false)
				{
					//警告テキスト
					TextView warningText = new TextView(context, null, android.R.style.TextAppearance_Theme_Dialog);
					final int warnTextId = Resources.getStringResource(activity, "album_image_warning");
					warningText.setText(activity.getResources().getText(warnTextId));
					warningText.setGravity(Gravity.CENTER);
					linearLayout.addView(warningText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				// The image takes the remaining height below the info and warning lines.
				linearLayout.addView(dialogImage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 17.0f));

				//タイトル取得
				String[] Projections = { MediaStore.Images.Media.DISPLAY_NAME }; 
				String[] WhereParam = { Long.toString(id) };
				// The title comes from a second query by _ID; if it yields no row, no dialog is
				// shown.
				Cursor cursor = managedQuery(getContentUri(), Projections, MediaStore.Images.Media._ID + "=?", WhereParam, null);

				if(cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					String title = cursor.getString(columnIndex);
					
					//ダイアログ表示
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(title);
					builder.setView(linearLayout);
					
					if(loadable)
					{
						// The negative button carries the selection: it returns the URI and closes
						// the activity, while the positive "Cancel" button only dismisses the
						// dialog.
						builder.setNegativeButton("使用", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent();
								intent.putExtra("FILE_URL", uri);
								activity.setResult(RESULT_OK, intent);
								activity.finish();
							}
						});
					}
					
					builder.setPositiveButton("Cancel", null);
					builder.show();
					System.gc();
				}
			}
		});
	}
}
