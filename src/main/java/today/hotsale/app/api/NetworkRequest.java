/*
 * Runs an Observable request on an io thread and delivers the result on the Android main thread,
 * retrying failures. The three overloads share one pipeline and differ only in which callbacks the
 * caller supplies.
 */
package today.hotsale.app.api;

import android.util.Log;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NetworkRequest {
    private static final String TAG = "NetworkRequest";
    /**
     * This is the default error handler for callers that pass none. It only logs, so such a caller
     * gets no failure callback.
     */
    private static Action1<Throwable> mOnError = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            // Log.e rejects a null message, and many throwables carry none
            Log.e(TAG, String.valueOf(throwable.getMessage()));
            throwable.printStackTrace();
        }
    };

    public static <T> Subscription performAsyncRequest(Observable<T> observable,
                                                       Action1<? super T> onNext) {
        return performAsyncRequest(observable, onNext, mOnError);
    }


    public static <T> Subscription performAsyncRequest(Observable<T> observable,
                                                       Action1<? super T> onNext,
                                                       Action1<Throwable> onError) {
        // retry(3) resubscribes up to three times after an error, so the request runs at most four
        // times, each attempt on an io thread, and onError sees only the last failure.
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribe(onNext, onError);
    }

    public static <T> Subscription performAsyncRequest(Observable<T> observable,
                                                       Action1<? super T> onNext,
                                                       Action1<Throwable> onError,
                                                       Action0 onComplete) {
        // onComplete runs on the main thread after success and is never called after an error.
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribe(onNext, onError, onComplete);
    }
}
