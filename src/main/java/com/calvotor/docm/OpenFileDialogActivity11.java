/*
 * Lets the user pick one image from external MediaStore images, browsing by album, in a
 * full-screen landscape activity. onCreate builds a status bar (back button, title, close button)
 * above a content area, and a loader groups all image rows into counted buckets shown in a
 * ListView. Choosing a bucket restarts loader 0 with that bucket's query and swaps the list for a
 * thumbnail GridView; the status button swaps back. Choosing a thumbnail opens a dialog whose use
 * button returns the Uri under "FILE_URL" with RESULT_OK; closing returns RESULT_CANCELED. A
 * non-null galleryLayout_ marks that the gallery fills the content area.
 */
package com.calvotor.docm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Targets API 11, the level that added LoaderManager and CursorLoader, which this activity reaches
 * through getLoaderManager().
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OpenFileDialogActivity11 extends Activity {

    /**
     * Album list built by the album loader; it stays referenced while the gallery is shown, so its
     * width and height can size the gallery and it can be added back.
     */
    ListView albumListView_;
    /**
     * Root of the inflated gallery layout while a bucket is open, null otherwise; the list click
     * handler ignores taps while it is set.
     */
    LinearLayout galleryLayout_;
    /**
     * Grid inside galleryLayout_, set and cleared together with it; the status button does nothing
     * while it is null.
     */
    GridView galleryGridView_;
    /**
     * Left status bar button: shows the album-root text in list mode and the return text in
     * gallery mode, and goes back to the list when pressed.
     */
    Button statusButton_;
    ImageButton cancel_;
    /**
     * Centre status text: the open bucket's name, cleared when going back to the list.
     */
    TextView title_;

    /**
     * View id of the grid inside the gallery layout, looked up by name once here and used each
     * time a bucket is opened.
     */
    int      galleryId_;

    /**
     * Height in pixels of the status bar and its square close button, also subtracted from the
     * visible frame when sizing the album list.
     */
    int      statusBarHeight_;
    LinearLayout linearLayout_;         // 独自Layout

    // BUCKETリスト要素
    public class BucketItem {
        /**
         * MediaStore BUCKET_ID of the album.
         */
        public long   id_;
        public String name_;
        /**
         * Number of image rows in the bucket, counted while the album cursor is read.
         */
        public int    count_;

        /**
         * Compares ids by value, since the Long argument is unboxed to long for ==; the album
         * loader compares id_ directly through lastIndexOf instead.
         */
        public boolean equals(Long id) {
            return (id == id_);
        }
    }

    // 画像リスト要素
    public class ImageItem {
        /**
         * MediaStore _ID of the image, used for its thumbnail, as the grid item id and to build
         * the image Uri.
         */
        public long   id_;
        public String name_;
    }

    /**
     * Largest width and height in pixels a picked bitmap may have and still be offered for use;
     * larger ones only get a warning.
     */
    public static final int MaxImageSize = 1024;                       // ダイアログ表示時の最大サイズ
    public static final int MediaPlace_External = 1;	// external
    public static final int MediaPlace_Internal = 0;	// internal

    // 描画領域のパディング
    public static final int ThumbnailPadding = 5;

    /**
     * Views are created in onCreate; until then these fields stay null.
     */
    public OpenFileDialogActivity11() {
        albumListView_ = null;
        galleryLayout_ = null;
        galleryGridView_ = null;
        statusBarHeight_ = 0;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and full screen are requested before setContentView, which
        // requestWindowFeature requires.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Locked to landscape, either way round, following the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		{
            Window window = getWindow();
    		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		galleryId_ = Resources.getIdResource(this, "album_gallery");
        // Views are built with the application context; row inflation and dialogs use the activity
        // instead.
        final Context context = getApplicationContext();

        // -- 画面レイアウト --
        // ・アルバムリスト or ギャラリー
        // ・ステータス

        //	LinearLayout
        //	    ・LinearLayout
        //      	・ボタン ・タイトル ・閉じるボタン
        //      ・画像 or アルバムリスト

        // トップレイアウト生成
        linearLayout_ = new LinearLayout(context);
        linearLayout_.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ));
        linearLayout_.setOrientation(LinearLayout.VERTICAL);

        // 画面解像度取得
        {
        	final WindowManager    windowManager;
            final Display          display;
            final DisplayMetrics   metrics;

        	// Only the density is used: the bar is 50 dp, e.g. density 1.5 gives 75 px.
        	windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            metrics = new DisplayMetrics();
            display.getMetrics(metrics);

    		// ステータスバー高さ（画像サイズ）
    		statusBarHeight_ = (int)(50 * metrics.density);
        }

        // Kept so the status button can restore the album-root text when going back from a
        // gallery.
        final int albumRootNameId;

        // ステータスバー生成
        {
            final FrameLayout	statusBar;

            // バー生成
        	statusBar = new FrameLayout(context);

        	// LEFT: ステータスボタン生成
        	statusButton_ = new Button(context, null, android.R.attr.buttonStyle );
            albumRootNameId = Resources.getStringResource(this, "album_root");
            statusButton_.setText( albumRootNameId );
            statusBar.addView(statusButton_, new FrameLayout.LayoutParams(
            		ViewGroup.LayoutParams.WRAP_CONTENT,
            		statusBarHeight_,
            		Gravity.CENTER_VERTICAL | Gravity.LEFT ));

            // CENTER: タイトル
            title_ = new TextView(context);
            title_.setTextAppearance(context, android.R.style.TextAppearance_StatusBar_Title );
            statusBar.addView( title_, new FrameLayout.LayoutParams
            ( ViewGroup.LayoutParams.WRAP_CONTENT,
              statusBarHeight_,
              Gravity.CENTER ));

            // RIGHT: キャンセルボタン
            cancel_ = new ImageButton(context, null, android.R.attr.buttonStyle );
            cancel_.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            statusBar.addView(cancel_, new FrameLayout.LayoutParams(
            		statusBarHeight_,
            		statusBarHeight_,
            		Gravity.CENTER_VERTICAL | Gravity.RIGHT ));

        	// The bar spans the full width at statusBarHeight_ and is the first child; the list or
        	// gallery is always added below it.
        	linearLayout_.addView( statusBar, new LinearLayout.LayoutParams(
        			ViewGroup.LayoutParams.MATCH_PARENT,
        			statusBarHeight_));
        }

        // アルバム・リスト生成・表示
        createAlbumListView();

        // レイアウト表示
        setContentView(linearLayout_);

        // ステータスボタンイベント設定 -> リスト表示に戻す
        statusButton_.setOnClickListener(new View.OnClickListener() {
            // Ignored in list mode, when no grid exists.
            public void onClick(View v) {
            	if (galleryGridView_ == null) {
            		return;
            	}

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The gallery is removed first, so the list comes back as the only view
                        // beneath the bar.
                        if (galleryLayout_ != null) {
                            // ギャラリーをレイアウトから削除
                            removeGalleryView();

                            // ステータスバー設定
                            statusButton_.setText( albumRootNameId );
                            title_.setText("");

                            // アルバムリスト表示（再度レイアウトに追加）
                            final int listViewHeight = calcListViewHeight(linearLayout_, statusBarHeight_ );
                            // The height is recomputed from the current visible frame rather than
                            // reused.
                            linearLayout_.addView(albumListView_, new LinearLayout.LayoutParams(
                            		ViewGroup.LayoutParams.MATCH_PARENT,
                            		listViewHeight));
                            // setImageGridView marked the list GONE when it removed it, so it is
                            // made visible again.
                            albumListView_.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        // キャンセルボタン -> 終了
        cancel_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing at any point ends the picker with RESULT_CANCELED and no data.
                setResult( RESULT_CANCELED );
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    // ギャラリービューを削除
    void removeGalleryView() {
        // Detaching the gallery and nulling both fields puts the click handlers back in list mode.
        linearLayout_.removeView(galleryLayout_);
        galleryLayout_ = null;
        galleryGridView_ = null;
    }

    // 描画領域に収まるListViewの高さを取得
    private int calcListViewHeight( LinearLayout linearLayout,
    		                        int bottomHeight ) {
        final Rect rect;

        // 描画領域取得
        rect = new Rect();
        // Visible frame of the window, which leaves out system decorations such as the system
        // status bar.
        linearLayout.getWindowVisibleDisplayFrame(rect);

        // Frame height minus bottomHeight, clamped at 0; e.g. top 0, bottom 720 and a 75 px bar
        // give 645.
        return Math.max(0, (rect.bottom - rect.top) - bottomHeight );
    }

    // 画像のURIを取得
    private Uri getContentUri() {
        // Both loaders and the returned image Uri use external storage images.
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    // リストヘッダの検索
    private static int lastIndexOf(final List<BucketItem> buckets, final long bucketId) {
        // Scans from the end and returns the last index whose id_ matches, or -1 if none; e.g. ids
        // [7, 9] and 9 give 1.
        for (int i = buckets.size() - 1; i >= 0; --i) {
        	if (buckets.get(i).id_ == bucketId) {
                return i;
        	}
        }

        return -1;
    }

    // リストビュー
    public class ListViewBucketAdapter extends ArrayAdapter<BucketItem> {
        /**
         * Same list handed to ArrayAdapter, read directly by getView.
         */
        private final List<BucketItem> buckets_;
        private final int textLayoutResourceId_;
        /**
         * Weak, so the adapter does not keep a finished activity alive; getView gives up on a new
         * row once it is gone.
         */
        private final WeakReference<Activity> activity_;

        public ListViewBucketAdapter(final Activity context,
        		                     final int textLayoutResourceId,
        		                     final List<BucketItem> buckets) {
            super(context, textLayoutResourceId, buckets);
            activity_ = new WeakReference<Activity>(context);
            buckets_ = buckets;
            textLayoutResourceId_ = textLayoutResourceId;
        }

        /**
         * Rows come from the given layout, with its "label" TextView cached in a ViewHolder tag so
         * recycled rows skip findViewById.
         */
        public View getView(final int position, View view, final ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                final Activity activity = activity_.get();
                if (activity == null) {
                    // With no activity to inflate from, null is returned as the row.
                    return view;
                }

                final int labelId = Resources.getIdResource(activity, "label");
                final LayoutInflater inflator = activity.getLayoutInflater();
                view = inflator.inflate(textLayoutResourceId_, null);

                holder = new ViewHolder();
                holder.textView_ = (TextView)view.findViewById(labelId);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
            }

            // Rows read as name and count, e.g. "Camera (12)"; positions outside the list leave
            // the row text as it was.
            if( (position >= 0) && (position < buckets_.size()) ) {
                if (view != null) {
                    final BucketItem item = buckets_.get(position);
                    holder.textView_.setText( String.format("%s (%d)", item.name_, item.count_) );
                }
            }

            return view;
        }

        // バケットリスト用ビューホルダ
        class ViewHolder {
            protected TextView textView_;
        }
    }

    // アルバムリストView生成
    private void createAlbumListView() {
        final Context   context    = getApplicationContext();
        final Activity  activity   = this;

        // バケット一覧取得
        final LoaderManager.LoaderCallbacks<Cursor> albumCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
                // No projection, selection or sort order: every column of every external image row
                // is loaded and grouped below.
                return new CursorLoader(context, getContentUri(), null, null, null, null);
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
                // Buckets keep first-seen order; each row either bumps its bucket's count or adds
                // a new bucket.
                final List<BucketItem> buckets = new ArrayList<BucketItem>();

                // バケットデータ取得
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex;
                    do {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        final long bucketId = cursor.getLong(columnIndex);
                        // Linear search per row; e.g. rows with bucket ids A, B, A give [A (2), B
                        // (1)].
                        final int index = OpenFileDialogActivity11.lastIndexOf(buckets, bucketId);
                        if (index >= 0) {
                            final BucketItem item = buckets.get(index);
                            item.count_ += 1;
                        }
                        else {
                            final BucketItem item = new BucketItem();
                            item.id_ = bucketId;
                            item.count_ = 1;
                            columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                            // The name is read once, from the first row of the bucket.
                            item.name_ = cursor.getString(columnIndex);

                            buckets.add(item);
                        }
                    } while (cursor.moveToNext());
                }

                // リスト項目レイアウト
                final int textLayoutResourceId = Resources.getLayoutResource(context, "textlayout");

                // リストビュー生成 & アダプタ設定
                final ListView listView = new ListView(context);
                // The adapter gets the activity, not the application context, so rows are inflated
                // with the activity's inflater.
                listView.setAdapter(new ListViewBucketAdapter(activity,
                                                              textLayoutResourceId,
                                                              buckets) );
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        final ListView listView = (ListView)parent;
                        final BucketItem bucketItem = (OpenFileDialogActivity11.BucketItem)listView.getItemAtPosition(position);
                        if (bucketItem == null) {
                            return;
                        }

                        // Taps are ignored while a gallery is already shown.
                        if (galleryLayout_ != null) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                setImageGridView( bucketItem.id_, bucketItem.name_);
                            }
                        });
                    }
                });

                // レイアウトにリストを追加
                {
                    // レイアウトに追加済みなら削除
                    if (albumListView_ != null) {
                        // A repeated load replaces the previous list instead of stacking a second
                        // one under the bar.
                        linearLayout_.removeView(albumListView_);
                        albumListView_ = null;
                    }

                    albumListView_ = listView;

                    // リスト追加
                    linearLayout_.post(new Runnable() {
                        public void run() {
                            // Added from a posted runnable, so the height is read from the visible
                            // frame when that message runs rather than inside the load callback.
                            final int listViewHeight = calcListViewHeight(linearLayout_, statusBarHeight_);
                        	linearLayout_.addView(albumListView_, new LinearLayout.LayoutParams(
                        			ViewGroup.LayoutParams.MATCH_PARENT,
                        			listViewHeight ));
                        }
                    });
                }
            }

            public void onLoaderReset(final Loader<Cursor> loader) {
            }
        };

        // 現在のアクティビティにローダ構築指示
        getLoaderManager().initLoader(0, null, albumCallbacks);
    }

    /**
     * Removes whatever fills the content area, then runs a loader whose callback builds the grid
     * for bucketID and shows bucketName as the title.
     */
    private void setImageGridView( final long bucketID,
                                   final String bucketName ) {

    	// アルバムリストを削除
    	if (galleryLayout_ != null) {
    		// 生成済みギャラリー削除（再生成）
    		removeGalleryView();
    	} else {
    		// アルバムリストを削除
            linearLayout_.removeView(albumListView_);
            // Also marked GONE; the status button sets it VISIBLE again when adding it back.
            albumListView_.setVisibility(View.GONE);
    	}

    	// Only the id, bucket and file name columns are read for the grid.
    	final String   Projections[] = { MediaStore.Images.Media._ID,
                                       MediaStore.Images.Media.BUCKET_ID,
                                       MediaStore.Images.Media.DISPLAY_NAME };
    	// Bound as the decimal id to the bucket_id=? selection of the grid loader.
    	final String   WhereParam[]  = { Long.toString(bucketID) };

        final Context   context    = getApplicationContext();
        final Activity  activity   = this;


        // 指定したBUCKET内の画像IDの一覧を取得して Grid Viewを作る
        final LoaderManager.LoaderCallbacks<Cursor> gridCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
	        @Override
	        public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
	            return new CursorLoader(context, getContentUri(), Projections, "bucket_id=?", WhereParam, null);
	        }

	        @Override
	        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
	            final List<ImageItem> images;
	            long imageID;

	            // A reload after a data change finds this gallery shown, or the album list back in
	            // its place, and adds nothing.
	            if (galleryLayout_ != null || albumListView_.getParent() != null) {
	                return;
	            }

	        	// このバケットの画像が登録されたリストを生成
	            images = new ArrayList<ImageItem>();
                int columnIndex;
                // An empty cursor leaves the list empty, and an empty grid is still shown.
                if( cursor.moveToFirst() ) {
                    do
                    {
                    	ImageItem image;

                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        long bucketId = cursor.getLong(columnIndex);
                        // The query already filters by bucket; a row of another bucket is skipped,
                        // and continue in a do-while still runs moveToNext.
                        if (bucketID != bucketId) {
                            continue;
                        }

                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        imageID = cursor.getLong(columnIndex);

                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        String filename   = cursor.getString(columnIndex);

                        image = new ImageItem();

                        image.id_   = imageID;
                        image.name_ = filename;

                        images.add( image );
                    } while (cursor.moveToNext());
                }

                // サムネイルの最小サイズ
                final int ImageSize = (int)(20.0f * context.getResources().getDisplayMetrics().density + 0.5f) + 96;

                // 基本は5列、幅が足りなければ最小サイズで並べられる列数（最低1列）
                int numColumn = 5;
                // Sizes come from the album list's width; e.g. density 2 gives a 136 px minimum,
                // so a 1200 px list gets 200 px cells in 5 columns and a 600 px list 136 px cells
                // in 600/136 = 4 columns.
                int thumbnailWidth = albumListView_.getWidth() / 6;
                if (thumbnailWidth < ImageSize) {
                    thumbnailWidth = ImageSize;
                    // At least one column even when the list is narrower than one cell.
                    numColumn = Math.max(albumListView_.getWidth() / thumbnailWidth, 1);
                }

                // ギャラリービュー生成
                galleryLayout_ = (LinearLayout)activity.getLayoutInflater().inflate( Resources.getLayoutResource(context, "gallery"), null);
                // The layout is inflated with no parent; its grid is found by galleryId_ and gets
                // the column count and cell size computed above.
                galleryGridView_ = (GridView) galleryLayout_.findViewById(galleryId_);
                galleryGridView_.setNumColumns(numColumn);     							// 列数
                galleryGridView_.setAdapter( new GalleryAdapter(activity, images, thumbnailWidth ) );
                // The gallery takes the album list's last height, so it fills the same area under
                // the bar.
                linearLayout_.addView(galleryLayout_, new LinearLayout.LayoutParams(
                		ViewGroup.LayoutParams.MATCH_PARENT,
                		albumListView_.getHeight() ));		// アルバムリストと同じ高さ

                {
                    // The status button now reads as a return button and the title shows the
                    // bucket.
                    final int textID = Resources.getStringResource(context, "album_return");

                    // ステータスを戻る用に変え
                    statusButton_.setText( textID );

                    // タイトル変更
                    title_.setText(bucketName);
                }

                // クリックイベント
                galleryGridView_.setOnItemClickListener(
                	new AdapterView.OnItemClickListener() {
	                    @Override
	                    public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
	                        GridView      gridView;
	                        BaseAdapter   adapter;
	                        ImageItem     item;
	                        short         display;
	                        Bitmap        bitmap;

	                        // 該当アイテムを取得
	                        gridView = (GridView)parent;
	                        adapter = (BaseAdapter)gridView.getAdapter();

	            	        // リストからアイテムを取得
	            	        item = null;
	                        // The tapped item is found by matching id against the adapter's item
	                        // ids, which are image _IDs.
	                        for (int i = 0; i < adapter.getCount(); i++) {
	                            if (id == adapter.getItemId(i)) {
	                            	item = (ImageItem)adapter.getItem(i);
	                                break;
	                            }
	                        }

	            	        // アイテムなし
	            	        if (item == null) {
	            	            return;
	            	        }

	            	        // IDからUriを生成
	                        final Uri uri = ContentUris.withAppendedId(getContentUri(), id);

	                        // 画像読み込み
	                        try {
	        		            // The full-size bitmap is decoded; on any exception or
	        		            // OutOfMemoryError the tap does nothing.
	        		            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
	                        } catch (final Exception | OutOfMemoryError e) {
	                            return;
	                        }


	                        // ダイアログ表示用レイアウト
	                        display = (short)(((bitmap.getWidth() <= MaxImageSize) && (bitmap.getHeight() <= MaxImageSize)) ? 1 : 0);
	                        // display, set just above, is 1 when both sides are at most
	                        // MaxImageSize, e.g. 1024 x 768, and 0 for e.g. 2048 x 1536, which
	                        // gets a warning and no use button.
	                        final Context context = getApplicationContext();

	                        // 表示画像アイテム生成
	                        final ImageView dialogImage = new ImageView(context);
	                        dialogImage.setImageBitmap(bitmap);
	                        dialogImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

	                        // 画像情報
	                        final TextView textView = new TextView(context, null, android.R.style.TextAppearance_Theme_Dialog );
	                        {
	                            final int textId = Resources.getStringResource(activity, "album_image_info");
	                            textView.setText( String.format("%s (%d x %d)", activity.getResources().getText(textId), bitmap.getWidth(), bitmap.getHeight()) );
	                            textView.setGravity(Gravity.CENTER);
	                        }

	                        final LinearLayout dialogLayout = new LinearLayout(context);
	                        dialogLayout.setOrientation(LinearLayout.VERTICAL);

	                        // 画像情報 -> layout
	                        dialogLayout.addView(textView, new LinearLayout.LayoutParams(
	                        		ViewGroup.LayoutParams.MATCH_PARENT,
	                        		ViewGroup.LayoutParams.WRAP_CONTENT));
	                        // 警告メッセージ -> layout
	                        if (display == 0) {
	                        	// The warning line sits between the info text and the image.
	                        	final TextView warningText = new TextView(context, null, android.R.style.TextAppearance_Theme_Dialog );
	                        	final int warnTextId = Resources.getStringResource(activity, "album_image_warning");
	                        	warningText.setText( activity.getResources().getText(warnTextId) );
	                        	warningText.setGravity(Gravity.CENTER);
	                        	dialogLayout.addView(warningText, new LinearLayout.LayoutParams(
	                        			ViewGroup.LayoutParams.MATCH_PARENT,
	                        			ViewGroup.LayoutParams.WRAP_CONTENT));
	                        }
	                        // 画像-> layout
	                        dialogLayout.addView(dialogImage, new LinearLayout.LayoutParams(
	                        		ViewGroup.LayoutParams.MATCH_PARENT,
	                        		ViewGroup.LayoutParams.MATCH_PARENT, 17.0f));

	                        // ダイアログ構築
	                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	                        builder.setTitle(item.name_);
	                        builder.setView(dialogLayout);

	                        // Only a small enough bitmap can be chosen; otherwise the dialog
	                        // offers just Cancel.
	                        if (display == 1) {
		                        // 使用する
		                        builder.setNegativeButton("使用", new DialogInterface.OnClickListener() {
		                        	@Override
		                        	public void onClick(DialogInterface dialog, int which) {
		                        		// 画像Uriを返す
		                        		final Intent intent = new Intent();
		                        		// The caller receives the content Uri under "FILE_URL",
		                        		// not a file path.
		                        		intent.putExtra("FILE_URL", uri);
		                        		setResult( RESULT_OK, intent );
		                        		// 終了
		                                finish();
		                        	}
		                        } );
	                        }

	                        // キャンセル
	                        builder.setPositiveButton("Cancel", null);

	                        // ダイアログ表示
	                        builder.show();

	                        // GC
	                        System.gc();
	                    }
            });
	        }

	        public void onLoaderReset(final Loader<Cursor> loader) {
	        }
    	};

        // 現在のアクティビティにローダ構築指示
        // Restarting the album loader's id runs this bucket's own query in its place; the album
        // list keeps the buckets it has already read.
        getLoaderManager().restartLoader(0, null, gridCallback);
    }


    // -- ギャラリー --
    // サムネイル画像差出用アダプタ
    public class GalleryAdapter extends BaseAdapter
    {
    	/**
    	 * Shared with the grid's click lookup; the adapter never changes it.
    	 */
    	private final        List<ImageItem>         items_;		// 画像リスト
    	/**
    	 * Cell edge in pixels including padding, the thumbnailWidth from setImageGridView.
    	 */
    	private       		 int                     imageSize_;

    	// アクティビティ
    	private final WeakReference<Activity> activity_;

    	// 生成
    	public GalleryAdapter(final Activity context,
    			              final List<ImageItem> images,
    			              final int imageSize) {

    		// Holds the activity weakly, as the bucket adapter does.
    		activity_ = new WeakReference<Activity>(context);
    		items_ = images;
    		imageSize_ = imageSize;
    	}

    	// アイテム数取得
    	@Override
    	public int getCount() {
    		return items_.size();
    	}

    	// アイテム取得
    	@Override
    	public Object getItem(final int position) {

    		// Returns null outside 0 to size - 1.
    		if( (position < 0) || (position >= items_.size()) ) {
    			return null;
    		}

    		// アイテムを返す
    		return items_.get(position);
    	}

    	// アイテムID取得
    	@Override
    	public long getItemId(final int position) {

    		// Item ids are MediaStore image ids, -1 outside the list; the grid click handler
    		// matches on them.
    		if( (position < 0) || (position >= items_.size()) ) {
    			return(-1);
    		}

    		// IDを取得して返す
    		return items_.get(position).id_;
    	}

    	// アイテム表示生成
    	@Override
    	public View getView(final int position,
    			            final View convertView,
    			            final ViewGroup parent) {

    		final Activity activity = activity_.get();
    		ImageView      imageView;

    		// 初回表示
    		if( convertView == null ) {

    			if( activity == null ) {
    				return null;
    			}

    			// New cells are square, imageSize_ minus both paddings, e.g. 136 gives 126 px,
    			// with 5 px padding on a white background.
    			final Context context = activity_.get().getApplicationContext();

    			// 画像を表示するImageViewを作成する
    			imageView = new ImageView(context);

    			// 表示の設定をする
    			imageView.setLayoutParams( new AbsListView.LayoutParams( imageSize_-ThumbnailPadding*2,
    			            imageSize_-ThumbnailPadding*2 ) );	// 表示サイズ

    			// 画像の周囲との余白を設定
    			imageView.setPadding( ThumbnailPadding, ThumbnailPadding, ThumbnailPadding, ThumbnailPadding );

    			// 画像の表示設定
    			imageView.setBackgroundColor( Color.WHITE );	    	    // 背景色
    		}
    		else {
    			// Recycled cells keep the size and padding set when they were created.
    			imageView = (ImageView)convertView;
    		}

            // 画像設定
            // A recycled cell drops its old thumbnail, so an item without one shows none.
            imageView.setImageBitmap( null );
			// Out-of-range positions return the cell with no image.
			if( (position >= 0) && (position < items_.size()) ) {

				// Without an activity there is no content resolver, and null is returned instead
				// of the cell.
				if( activity == null ) {

			    //	アクティビティが無効
					imageView = null;
				} else {

            	    // -- サムネイル取得 --
                    Bitmap bmp;

                    // The micro thumbnail is fetched on every bind, on the calling thread.
                    bmp = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                    		                                        items_.get(position).id_,
                    		                                        MediaStore.Images.Thumbnails.MICRO_KIND,
                                                                    null);

                    // サムネイルを取得できた場合のみ設定
                    if (bmp != null) {
                        imageView.setImageBitmap( bmp );
                    }
				}
            }

    		// 設定したImageViewを返す
    		return imageView;
    	}
    }
}
