package ru.pelvaFen.net;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.QueryMap;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.wallpapers.auto.entities.BestImgRes;

public interface HttpService {

    @GET("/images")
    void getImages(@QueryMap Map<String, String> data, Callback<ImagesRes> callback);

    @GET("/info")
    void info(@QueryMap Map<String, String> data, Callback<BestImgRes> callback);

    // Gives the vote; the answer is the image's info with its new rating.
    @GET("/vote")
    void vote(@QueryMap Map<String, String> data, Callback<BestImgRes> callback);
}
