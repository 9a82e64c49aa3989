/*
 * Declares the backend's HTTP endpoints as a Retrofit interface; Retrofit generates the
 * implementation, callers pass request parameters as form fields, and the JSON reply is parsed
 * into the named entity. Most listing and detail endpoints come in pairs: one posts under /apiv2,
 * and a method whose name contains "Without" posts to a matching path outside that prefix. The
 * Observable results fit NetworkRequest.performAsyncRequest, which subscribes on an io thread and
 * delivers on the main thread. The token and settings endpoints at the end instead return Call or
 * the bare entity.
 */
package today.hotsale.app.api;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

import today.hotsale.app.entities.AccessToken;
import today.hotsale.app.entities.Address;
import today.hotsale.app.entities.Addresses;
import today.hotsale.app.entities.CheckVersion;
import today.hotsale.app.entities.Coin;
import today.hotsale.app.entities.CompCategorResponse;
import today.hotsale.app.entities.Expertadvice;
import today.hotsale.app.entities.Expertadvices;
import today.hotsale.app.entities.FavoriteLists;
import today.hotsale.app.entities.GeoIp;
import today.hotsale.app.entities.Lotteries;
import today.hotsale.app.entities.Lottery;
import today.hotsale.app.entities.Openingweek;
import today.hotsale.app.entities.Openingweeks;
import today.hotsale.app.entities.Result;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.entities.Sales;
import today.hotsale.app.entities.Specialoffer;
import today.hotsale.app.entities.Specialoffers;
import today.hotsale.app.entities.Subcategories;

/**
 * Every path begins with "/", so Retrofit resolves it against the host of the base URL and drops
 * any path the base URL carries. The /apiv2 prefix therefore has to be written into each path
 * rather than into the base URL.
 */
public interface ApiService {

    /**
     * This is the only GET and the only endpoint that sends no form fields. It returns a Call, so
     * the caller runs it with execute or enqueue, and "/json" is resolved against the host of
     * whatever Retrofit instance this interface is built with.
     */
    @GET("/json")
    Call<GeoIp> getLocation();

    /**
     * FormUrlEncoded sends each map entry as a name=value pair in an
     * application/x-www-form-urlencoded body. Retrofit rejects a null key or null value in a
     * FieldMap with IllegalArgumentException when the request is built, so callers must leave
     * absent parameters out of the map instead of putting null.
     */
    @FormUrlEncoded
    @POST("/apiv2/sales/getcategorysales.json")
    Observable<Sales> getCategorySales(@FieldMap  Map<String, String>  fields);

    @FormUrlEncoded
    @POST("/sales/getcategorysales.json")
    Observable<Sales> getCategoryWithoutSales(@FieldMap  Map<String, String>  fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/getfavorite2.json")
    Observable<Sales> getFavoriteSales(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/getsubcategories.json")
    Observable<Subcategories> getSalesSubcategories(@FieldMap  Map<String, String>  fields);

    @FormUrlEncoded
    @POST("/sales/getsubcategories.json")
    Observable<Subcategories> getSalesSubcategoriesWithout(@FieldMap  Map<String, String>  fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/search.json")
    Observable<Sales> getSalesSearch(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/companies/getallcompanies2.json")
    Observable<CompCategorResponse> getCompanies(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/companies/getallcompanies.json")
    Observable<CompCategorResponse> getCompaniesWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/companies/getcompanysubcategories2.json")
    Observable<Subcategories> getCompanyCategories(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/companies/getcompanysubcategories.json")
    Observable<Subcategories> getCompanyCategoriesWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/companies/getfavorite.json")
    Observable<CompCategorResponse> getFavoriteCompanies(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/getcompanysales.json")
    Observable<Sales> getCompanySales(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/sales/getcompanysales.json")
    Observable<Sales> getCompanySalesWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/getsale.json")
    Observable<Sale> getSale(@FieldMap Map<String, String> fields);

    /**
     * Unlike the other pairs, the non-/apiv2 sale detail path has a different file name from
     * getSale's, though both replies parse into Sale.
     */
    @FormUrlEncoded
    @POST("/sales/getsaleandadresses.json")
    Observable<Sale> getSaleWithout(@FieldMap Map<String, String> fields);

    /**
     * Updates such as this answer with the generic Result entity rather than the changed Sale, so
     * the new quantity is not returned by this call.
     */
    @FormUrlEncoded
    @POST("/apiv2/sales/updatequantity.json")
    Observable<Result> updateSaleQuantity(@FieldMap Map<String, String> fields);

    /**
     * The reply is a bare JSON array parsed into ArrayList<Address> rather than a wrapper such as
     * Addresses. The converter gets the full generic type from this declaration.
     */
    @FormUrlEncoded
    @POST("/apiv2/addresses/getcoordinates2.json")
    Observable<ArrayList<Address>> getCoordinates(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/addresses/getcoordinates2.json")
    Observable<ArrayList<Address>> getCoordinatesWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/addresses/getsaleaddresses.json")
    Observable<Addresses> getSaleAddresses(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/addresses/getsaleaddresses.json")
    Observable<Addresses> getSaleAddressesWithout(@FieldMap Map<String, String> fields);

    /**
     * setLike and removeLike post to separate files rather than toggling through one endpoint;
     * both return only Result.
     */
    @FormUrlEncoded
    @POST("/apiv2/sales/setlike.json")
    Observable<Result> setLike(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/removelike.json")
    Observable<Result> removeLike(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/updatefavstat.json")
    Observable<Result> updateFavSaleStat(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/specialoffers/getspecialoffers.json")
    Observable<Specialoffers> getSpecialoffers(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/specialoffers/getspecialoffers.json")
    Observable<Specialoffers> getSpecialoffersWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/specialoffers/getsubcategories.json")
    Observable<Subcategories> getSpecialoffersSubcategories(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/specialoffers/getsubcategories.json")
    Observable<Subcategories> getSpecialoffersSubcategoriesWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/specialoffers/getspecialoffer.json")
    Observable<Specialoffer> getSpecialoffer(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/specialoffers/getspecialoffer.json")
    Observable<Specialoffer> getSpecialofferWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/specialoffers/getcoordinates.json")
    Observable<ArrayList<Address>> getSpecialofferCoordinates(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/expertadvices/getexpertadvices.json")
    Observable<Expertadvices> getExpertadvices(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/expertadvices/getexpertadvices.json")
    Observable<Expertadvices> getExpertadvicesWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/expertadvices/getexpertadvice.json")
    Observable<Expertadvice> getExpertadvice(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/expertadvices/getexpertadvice.json")
    Observable<Expertadvice> getExpertadviceWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/openingweeks/geteopeningweeks.json")
    Observable<Openingweeks> getOpeningWeeks(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/openingweeks/getopeningweeks.json")
    Observable<Openingweeks> getOpeningWeeksWithout(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/openingweeks/geteopeningweek.json")
    Observable<Openingweek> getOpeningWeek(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/openingweeks/getopeningweek.json")
    Observable<Openingweek> getOpeningWeekWithout(@FieldMap Map<String, String> fields);

    /**
     * Adding a list answers with a FavoriteLists body, as fetching does, while editing and
     * deleting a list return only Result.
     */
    @FormUrlEncoded
    @POST("/apiv2/favoritelists/getlists.json")
    Observable<FavoriteLists> getFavoriteLists(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/favoritelists/addlist.json")
    Observable<FavoriteLists> addFavoriteLists(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/favoritelists/editlist.json")
    Observable<Result> editFavoriteLists(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/favoritelists/deletelist.json")
    Observable<Result> deleteFavoriteLists(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/addtofavorite2.json")
    Observable<Result> addToFavorite(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/sales/removefavorite.json")
    Observable<Result> removeFromFavorite(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/companies/addtofavorite.json")
    Observable<Result> addCompanyToFavorite(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/companies/removefromfavorite.json")
    Observable<Result> removeCompanyFromFavorite(@FieldMap Map<String, String> fields);

    /**
     * Settings are updated through several endpoints: updatePush and updateCity return
     * Observable<Result>, while setSettings at the end returns a Call.
     */
    @FormUrlEncoded
    @POST("/apiv2/settings/updatepush.json")
    Observable<Result> updatePush(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/lotteries/getarchivedlotteries.json")
    Observable<Lotteries> getLotteriesArchive(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/lotteries/getlottery.json")
    Observable<Lottery> getLottery(@FieldMap Map<String, String> fields);

    /**
     * Lottery registration parses into Coin, as do the four /apiv2/coins endpoints below.
     */
    @FormUrlEncoded
    @POST("/apiv2/lotteries/registerlottery.json")
    Observable<Coin> registerLottery(@FieldMap Map<String, String> fields);

    /**
     * Feedback posts outside /apiv2 and has no counterpart under it.
     */
    @FormUrlEncoded
    @POST("/feedbacks/send.json")
    Observable<Result> feedback(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/coins/payphone.json")
    Observable<Coin> payPhone(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/coins/checkcoin.json")
    Observable<Coin> checkCoin(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/coins/checkbox.json")
    Observable<Coin> checkBox(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/coins/getmycoins.json")
    Observable<Coin> getCoins(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/settings/updatecity.json")
    Observable<Result> updateCity(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/apiv2/settings/checkversion.json")
    Observable<CheckVersion> checkVersion (@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/oauth/token?grant_type=password")
    Observable<AccessToken> getAccessTokenObservable(@Field("username") String username,
                                                     @Field("password") String password,
                                                     @Field("client_id") String client_id,
                                                     @Field("client_secret") String client_secret
    );

    /**
     * A bare AccessToken return type, unlike Call or Observable, only works if the Retrofit
     * instance has a call adapter that produces that type directly.
     */
    @FormUrlEncoded
    @POST("/oauth/token?grant_type=password")
    AccessToken getAccessToken(@Field("username") String username,
                                                     @Field("password") String password,
                                                     @Field("client_id") String client_id,
                                                     @Field("client_secret") String client_secret
    );


    /**
     * This overloads getAccessToken by parameter count: six strings select this register grant and
     * four select the password grant. A call with the wrong number of arguments therefore runs the
     * other account flow rather than failing.
     */
    @FormUrlEncoded
    @POST("/oauth/token?grant_type=register")
    AccessToken getAccessToken(@Field("email") String email,
                           @Field("password") String password,
                           @Field("nickname") String nickname,
                           @Field("city_id") String city_id,
                           @Field("client_id") String client_id,
                           @Field("client_secret") String client_secret
    );

    /**
     * Uses the same register grant as the six-argument getAccessToken, but the caller supplies the
     * fields as a map and runs the returned Call itself.
     */
    @FormUrlEncoded
    @POST("/oauth/token?grant_type=register")
    Call<AccessToken> register(@FieldMap  Map<String, String> fields);

    /**
     * Exchanges a refresh token plus the client credentials for a new AccessToken. Like
     * getAccessToken, it returns the entity directly, so the same call adapter requirement
     * applies.
     */
    @FormUrlEncoded
    @POST("/oauth/token?grant_type=refresh_token")
    AccessToken refreshAccessToken(
                   @Field("refresh_token") String refresh_token,
                   @Field("client_id") String client_id,
                   @Field("client_secret") String client_secret
    );

    /**
     * Returns Call rather than Observable, so it cannot be passed to NetworkRequest and has to be
     * executed or enqueued by the caller.
     */
    @FormUrlEncoded
    @POST("/apiv2/settings/savesettings.json")
    Call<Result> setSettings(@FieldMap Map<String, String> fields);
}
