/*
 * Callback that receives the list of images found by a search.
 */
package com.vellevel.apps.mislibros.imageproviders;

import java.util.ArrayList;

public interface IImageAsync {
    void processFinish(ArrayList<ImageDTO> output);
}
