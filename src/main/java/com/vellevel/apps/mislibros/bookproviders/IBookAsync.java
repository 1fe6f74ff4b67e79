package com.vellevel.apps.mislibros.bookproviders;

import java.util.ArrayList;

/**
 * Callback for a finished book search; receives the provider's books on the main thread.
 */
public interface IBookAsync {
    /**
     * From AwsEsApiBookInfoResolver the list is never null; failed queries leave it empty.
     */
    void processFinish(ArrayList<BookDTO> output);
}
