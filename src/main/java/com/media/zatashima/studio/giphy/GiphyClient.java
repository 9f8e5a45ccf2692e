package com.media.zatashima.studio.giphy;

import android.content.Context;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.media.zatashima.studio.model.SavedItem;

import java.util.ArrayList;

/**
 * GIPHY GIFs for MainFragment: trending (type 0) or a search (type 1), up to 50 rated g, turned
 * into SavedItems the way TenorClient fills them: sourcePath is the id, name the preview GIF's
 * URL (downsized), path the grid thumbnail's (fixed width, downsampled) and thumbnailPath the
 * original GIF's. Items missing any of these are skipped. The callback runs on the main thread.
 */
public class GiphyClient {

    private static final GiphyClient instance = new GiphyClient();
    private final GPHApi client = new GPHApiClient("YOUR_GIPHY_API_KEY");

    public interface Callback {
        void onError(Throwable error);

        void onResult(ArrayList<SavedItem> items);
    }

    public static GiphyClient getInstance() {
        return instance;
    }

    public void search(Context context, int type, String query, Callback callback) {
        CompletionHandler<ListMediaResponse> handler = (result, error) -> {
            if (result == null || result.getData() == null) {
                callback.onError(error != null ? error : new IllegalStateException("no GIPHY data"));
                return;
            }
            ArrayList<SavedItem> items = new ArrayList<>();
            for (Media media : result.getData()) {
                Images images = media.getImages();
                if (media.getId() == null || images == null || url(images.getDownsized()) == null
                        || url(images.getFixedWidthDownsampled()) == null || url(images.getOriginal()) == null) {
                    continue;
                }
                SavedItem item = new SavedItem();
                item.setSourcePath(media.getId());
                item.setName(url(images.getDownsized()));
                item.setPath(url(images.getFixedWidthDownsampled()));
                item.setThumbnailPath(url(images.getOriginal()));
                items.add(item);
            }
            callback.onResult(items);
        };
        if (type == 1) {
            client.search(query, MediaType.gif, 50, 0, RatingType.g, null, handler);
        } else {
            client.trending(MediaType.gif, 50, 0, RatingType.g, handler);
        }
    }

    private static String url(Image image) {
        return image == null || image.getGifUrl() == null || image.getGifUrl().isEmpty() ? null : image.getGifUrl();
    }
}
