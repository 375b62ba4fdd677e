// Stand-in for Play's task listener (Play's asset-pack service can't be had here).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
