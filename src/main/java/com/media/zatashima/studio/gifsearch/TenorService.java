package com.media.zatashima.studio.gifsearch;

import com.media.zatashima.studio.tenor.model.TenorResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Declares the two Tenor GET endpoints; both send a fixed key parameter and ask for at most 50
 * results.
 */
public interface TenorService {
    @GET("trending?key=YOUR_TENOR_API_KEY&limit=50")
    Call<TenorResponse> trending();

    /**
     * The query text is added as the q parameter, which Retrofit URL-encodes.
     */
    @GET("search?key=YOUR_TENOR_API_KEY&limit=50")
    Call<TenorResponse> search(@Query("q") String query);
}
