package com.vellevel.apps.mislibros.bookproviders.awsdotcom;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;
import com.vellevel.apps.mislibros.bookproviders.IBookAsync;
import com.vellevel.apps.mislibros.bookproviders.QueryParams;
import com.vellevel.apps.mislibros.bookproviders.awsdotes.AwsEsApiBookInfoResolver;

import java.util.ArrayList;

/**
 * The same ItemSearch as the .es resolver, against the .com host. Its books carry their own
 * Copyright, which OnlineSearchActivity uses to ask this resolver for the next page.
 */
public class AwsComApiBookInfoResolver extends AwsEsApiBookInfoResolver {

    public AwsComApiBookInfoResolver(IBookAsync delegate) {
        super(delegate, "webservices.amazon.com");
    }

    @Override
    public ArrayList<BookDTO> doInBackground(QueryParams... params) {
        ArrayList<BookDTO> books = super.doInBackground(params);
        for (BookDTO book : books) {
            book.Copyright = "Amazon.com Product Advertising";
        }
        return books;
    }
}
