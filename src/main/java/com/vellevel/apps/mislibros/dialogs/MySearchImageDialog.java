/*
 * Dialog that lets the user type a query, runs an image search in the background and shows the
 * results in a staggered grid that asks for further pages as the user scrolls. Picking an image
 * hands its bitmap to the hosting activity and closes the dialog. performSearch starts a fresh
 * search by resetting params, images and the adapter, while loadMore resends the same params so
 * that each later request asks for the next page. Both start a GoogleSearchImageResolver that is
 * given this dialog as its IImageAsync. processFinish appends the results, advances the start
 * index and builds the adapters on the first non-empty page. isSearching stops a new search from
 * starting while a request is in flight.
 */
package com.vellevel.apps.mislibros.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.imageproviders.IImageAsync;
import com.vellevel.apps.mislibros.imageproviders.ImageDTO;
import com.vellevel.apps.mislibros.imageproviders.OnImageClickListener;
import com.vellevel.apps.mislibros.imageproviders.OnlineImageAdapter;
import com.vellevel.apps.mislibros.imageproviders.QueryParams;
import com.vellevel.apps.mislibros.imageproviders.googlesearch.GoogleSearchImageResolver;
import com.rockerhieu.rvadapter.endless.EndlessRecyclerViewAdapter;

import java.util.ArrayList;

public class MySearchImageDialog  extends DialogFragment implements IImageAsync,  EndlessRecyclerViewAdapter.RequestToLoadMoreListener
{
    /**
     * Hosting activity, set in onAttach; it receives the chosen bitmap.
     */
    private OnDialogCloseListener listener;
    private EditText edtSearch;
    private Button btnSearch;
    private LinearLayout layError;
    private LinearLayout layLoading;
    private LinearLayout layNoResults;
    private LinearLayout layFocus;
    private RelativeLayout laySearch;
    private RecyclerView rcvImages;

    private OnlineImageAdapter imageAdapter;
    private EndlessRecyclerViewAdapter endlessRecyclerViewAdapter;

    /**
     * Set when a request starts and cleared when processFinish runs; while it is set,
     * performSearch shows a toast instead of starting a search.
     */
    private boolean isSearching;

    /**
     * Every image received for the current query, in arrival order; performSearch replaces it for
     * each new query and processFinish appends to it.
     */
    ArrayList<ImageDTO> images;
    /**
     * Query and paging state for the current search; loadMore resends this same object, relying on
     * processFinish having already moved its start index forward.
     */
    QueryParams params;

    public interface OnDialogCloseListener
    {
        void onDialogPositiveClick(DialogFragment dialogFragment, Bitmap imgSelected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments read are "title", "btnNegative" and an optional "text" that prefills the
        // search box.
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String btnNegative = bundle.getString("btnNegative");
        String text = bundle.getString("text");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View inflator = getActivity().getLayoutInflater().inflate(R.layout.layout_search_google_thumb, null);

        findViewsById(inflator);

        if ((text != null) && (!text.isEmpty())) {
            edtSearch.setText(text);
        }

        isSearching = false;
        imageAdapter = null;

        // Grid setup is deferred with post so it runs after the current UI message, when laySearch
        // is more likely to have a measured width for the column count.
        laySearch.post(new Runnable() {
            @Override
            public void run() {
                configRecyclerView();
            }
        });

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                }
                // Returning true for every action id consumes non-search actions as well.
                return true;
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        // The empty listener still shows the button, and AlertDialog dismisses itself when the
        // button is clicked.
        builder.setView(inflator)
                .setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setIcon(android.R.drawable.ic_menu_search);
        builder.setTitle(title);
        return builder.create();
    }

    private void findViewsById(View inflator) {
        edtSearch = (EditText) inflator.findViewById(R.id.edtSearch);
        btnSearch = (Button) inflator.findViewById(R.id.btnSearch);
        layError = (LinearLayout)inflator.findViewById(R.id.layError);
        layLoading = (LinearLayout)inflator.findViewById(R.id.layLoading);
        layNoResults = (LinearLayout)inflator.findViewById(R.id.layNoResults);
        rcvImages = (RecyclerView)inflator.findViewById(R.id.rcvImages);
        layFocus = (LinearLayout)inflator.findViewById(R.id.layFocus);
        laySearch = (RelativeLayout)inflator.findViewById(R.id.laySearch);
    }

    private void configRecyclerView() {
        rcvImages.setHasFixedSize(true);
        rcvImages.setItemViewCacheSize(20);
        rcvImages.setDrawingCacheEnabled(true);

        StaggeredGridLayoutManager glm = new StaggeredGridLayoutManager (getSpanColumnsForGridLayout(), StaggeredGridLayoutManager.VERTICAL);
        rcvImages.setLayoutManager(glm);
    }

    private int getSpanColumnsForGridLayout() {
        final float CELL_SIZE = 400.0F;
        // Columns are the measured width divided by a nominal 400 px cell, then rounded: 1080 px
        // gives 2.7, so 3 columns. Any width under 200 px, including an unmeasured 0, rounds to 0
        // and falls back to 2.
        int spanCount = Math.round(laySearch.getMeasuredWidth() / CELL_SIZE);
        if(spanCount == 0) {
            spanCount = 2;
        }
        return spanCount;
    }

    private void performSearch() {
        if(!isSearching) {
            String query = edtSearch.getText().toString().trim();
            // A query shorter than three characters after trimming, such as "ab", only shows the
            // error panel and requests nothing.
            if(query.length() < 3) {
               layError.setVisibility(View.VISIBLE);
            }
            else
            {
                isSearching = true;
                layError.setVisibility(View.GONE);
                hideSoftKeyboard();

                // The loading panel is shown and earlier results are hidden until processFinish
                // decides what to display.
                layLoading.setVisibility(View.VISIBLE);
                layNoResults.setVisibility(View.GONE);
                rcvImages.setVisibility(View.GONE);

                // Clearing the adapter makes processFinish build a new adapter and endless wrapper
                // for this query rather than reporting into the old ones.
                imageAdapter = null;

                params = new QueryParams();
                params.Query = query;
                images = new ArrayList<ImageDTO>();

                GoogleSearchImageResolver search = new GoogleSearchImageResolver(this);
                search.execute(params);
            }
        }
        else {
            // While a request is running, asking for a new search only shows a wait message.
            Toast.makeText(getActivity(), R.string.wait_loading_imgs, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called through onLoadMoreRequested; the request asks for the page at the start index that
     * processFinish last set.
     */
    private void loadMore() {
        if(params != null) {
            isSearching = true;

            GoogleSearchImageResolver search = new GoogleSearchImageResolver(this);
            search.execute(params);
        }
    }

    @Override
    public void processFinish(ArrayList<ImageDTO> output) {
        // Cleared before anything else, so a new search or page can start whatever the reply
        // holds.
        isSearching = false;

        if((output != null) && (!output.isEmpty())) {
            images.addAll(output);
            // The next page starts max results further on: with a start of 0 and 10 per page, the
            // following request begins at 10.
            params.setStartIndex(params.getStartIndex() + params.getMaxResults());

            layLoading.setVisibility(View.GONE);
            layNoResults.setVisibility(View.GONE);
            rcvImages.setVisibility(View.VISIBLE);

            if (imageAdapter != null) {
                if (output.size() > 0) {
                    // Once the adapters exist, the wrapper is told this page has loaded and that
                    // more may follow.
                    endlessRecyclerViewAdapter.onDataReady(true);
                } else {
                    endlessRecyclerViewAdapter.onDataReady(false);
                }
            } else {
                // Cell width is half of the measured width less 8 px: 1080 px gives 536.
                imageAdapter = new OnlineImageAdapter(images, (laySearch.getMeasuredWidth() - 8) / 2);
                setAdapterItemClicks();

                endlessRecyclerViewAdapter = new EndlessRecyclerViewAdapter(getActivity(), imageAdapter, this);
                rcvImages.setAdapter(endlessRecyclerViewAdapter);
            }
        }
        else
        {
            // An empty or null reply shows "no results" only when nothing has been found for this
            // query; after earlier pages the grid stays visible and the wrapper is told that no
            // more data is coming.
            if((images == null) || (images.isEmpty())) {
                layNoResults.setVisibility(View.VISIBLE);
                layLoading.setVisibility(View.GONE);
                rcvImages.setVisibility(View.GONE);
            }
            if ((imageAdapter != null) && ((output == null) || (output.size() == 0))) {
                endlessRecyclerViewAdapter.onDataReady(false);
            }
        }
    }

    private void setAdapterItemClicks() {
        imageAdapter.SetOnImageClickListener(new OnImageClickListener() {
            public void onImageClick(Bitmap bmp) {
                // Tapping an image passes its bitmap to the activity and then dismisses the
                // dialog.
                listener.onDialogPositiveClick(MySearchImageDialog.this, bmp);
                dismiss();
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        loadMore();
    }

    public void hideSoftKeyboard()
    {
        // The keyboard is hidden using the search box's window token, then focus moves to layFocus
        // so the text field no longer holds it.
        InputMethodManager im = (InputMethodManager)getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        layFocus.requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnDialogCloseListener; otherwise attaching fails
            // with a ClassCastException that carries the activity's description.
            listener = (OnDialogCloseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "debes implementar DialogListener");
        }
    }

}
