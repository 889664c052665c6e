// Stand-in for the Moloco SDK's bid token listener: the token, or the error type instead.
package com.moloco.sdk.publisher;

public interface MolocoBidTokenListener {
    void onBidTokenResult(String bidToken, MolocoAdError.ErrorType errorType);
}
