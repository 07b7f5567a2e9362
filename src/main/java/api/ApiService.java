package api;

import com.dorrodor.highfi.jsonmodeling.ListSourcesDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The news API calls made through retrofit.
 */
public interface ApiService {
    @GET("api/?act=listSources")
    Call<ListSourcesDto> listSources(@Query("usedLanguage") String language);
}
