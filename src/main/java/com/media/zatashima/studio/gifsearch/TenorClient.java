/*
 * Fetches trending or searched GIFs from the Tenor v1 API through Retrofit and turns each usable
 * result into a SavedItem. fetchGifs picks the TenorService call by method and enqueues it; its
 * Retrofit callback filters and maps the parsed TenorResponse, then passes the list, or any
 * failure, to the caller's TenorCallback. One shared instance is created eagerly, and each
 * instance builds its service once in initApi.
 */
package com.media.zatashima.studio.gifsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.media.zatashima.studio.model.SavedItem;
import com.media.zatashima.studio.tenor.model.ResultItem;
import com.media.zatashima.studio.tenor.model.TenorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TenorClient {

    private static final TenorClient instance = new TenorClient();
    private TenorService api;

    public TenorClient() {
        initApi();
    }

    private void initApi() {
        if(api == null) {
            Retrofit.Builder builder = new Retrofit.Builder();

            // Results are delivered on the main thread, as MainFragment's view updates need.
            builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);

            // Relative paths in TenorService resolve against this base, and Gson parses the JSON
            // bodies into TenorResponse.
            builder.baseUrl("https://api.tenor.com/v1/")
                    .addConverterFactory(GsonConverterFactory.create());

            api = builder.build().create(TenorService.class);
        }
    }

    public static TenorClient getInstance(){
        return instance;
    }

    /**
     * method 0 requests trending GIFs and 1 searches for str, which only search uses. A null
     * callback still sends the request but drops its outcome.
     */
    public void fetchGifs(Context context, int method, String str, final TenorCallback callback) {
        Callback<TenorResponse> retrofitCB = new Callback<TenorResponse>() {
            @Override
            public void onFailure(Call<TenorResponse> call, Throwable t) {
                if(callback != null) {
                    callback.onFailure(t);
                }
            }

            @Override
            public void onResponse(Call<TenorResponse> call, Response<TenorResponse> response) {
                // A response without a body, such as an error status, reaches neither onFailure
                // nor onResults through this branch: the else below reports it to onFailure.
                if(response != null && response.body() != null) {
                    if(callback != null) {
                        ArrayList<SavedItem> savedItems;

                        List<ResultItem> resultItems = response.body().getResultItems();
                        // Sized for every result, though skipped items leave it shorter; an empty
                        // result set still reaches onResults as an empty list.
                        savedItems = new ArrayList<>(resultItems.size());

                        for (int i = 0; i < resultItems.size(); i++) {
                            ResultItem resultItem = resultItems.get(i);

                            // A result is kept only if it has an id and a first media entry whose
                            // gif, tinygif and mediumgif URLs are all non-empty; only that first
                            // entry is used.
                            if(resultItem.id.isEmpty() || resultItem.getMediaItemWrapper().size() <= 0
                                    || resultItem.getMediaItemWrapper().get(0).getGif().getUrl().isEmpty()
                                    || resultItem.getMediaItemWrapper().get(0).getTinygif().getUrl().isEmpty()
                                    || resultItem.getMediaItemWrapper().get(0).getMediumgif().getUrl().isEmpty()) {
                                continue;
                            }

                            SavedItem item = new SavedItem();
                            // The Tenor id goes to sourcePath, the mediumgif URL to name, tinygif
                            // to path, and the full gif to thumbnailPath.
                            item.setSourcePath(resultItem.id);
                            item.setName(resultItem.getMediaItemWrapper().get(0).getMediumgif().getUrl());
                            item.setPath(resultItem.getMediaItemWrapper().get(0).getTinygif().getUrl());
                            item.setThumbnailPath(resultItem.getMediaItemWrapper().get(0).getGif().getUrl());
                            // The first two tinygif dims go to reservedB and reservedA; for dims
                            // [220, 124], reservedB is 220 and reservedA 124.
                            item.setReservedB(resultItem.getMediaItemWrapper().get(0).getTinygif().getDims().get(0));
                            item.setReservedA(resultItem.getMediaItemWrapper().get(0).getTinygif().getDims().get(1));
                            savedItems.add(item);
                        }

                        callback.onResults(savedItems);
                    }
                } else if (callback != null) {
                    // The IOException message carries the HTTP status, or 0 when the response
                    // itself is null.
                    callback.onFailure(new IOException("HTTP " + (response != null ? response.code() : 0)));
                }
            }
        };

        Call<TenorResponse> call = null;
        switch (method) {
            case 0:
                call = api.trending();
                break;
            case 1:
                call = api.search(str);
                break;
        }

        call.enqueue(retrofitCB);
    }

    /**
     * Implemented by callers; with the main-thread executor set in initApi, both methods run on
     * the main thread.
     */
    public interface TenorCallback {
        void onFailure(Throwable t);
        void onResults(ArrayList<SavedItem> results);
    }
}
