// Stand-in for Play's Task (Play's asset-pack service can't be had here): completes once, with a
// result or an exception, and calls its listeners then, or at once when already complete.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<ResultT> {
    private boolean complete;
    private ResultT result;
    private RuntimeExecutionException exception;
    private final List<OnCompleteListener<ResultT>> listeners = new ArrayList<>();

    /**
     * An incomplete task returns null here, unlike Play's Task, which throws
     * IllegalStateException.
     */
    public ResultT getResult() {
        if (exception != null)
            throw exception;
        return result;
    }

    public void addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        if (complete)
            listener.onComplete(this);
        else
            listeners.add(listener);
    }

    public void addOnSuccessListener(final OnSuccessListener<ResultT> listener) {
        addOnCompleteListener(new OnCompleteListener<ResultT>() {
            @Override
            public void onComplete(Task<ResultT> task) {
                if (task.exception == null)
                    listener.onSuccess(task.result);
            }
        });
    }

    public void setResult(ResultT result) {
        finish(result, null);
    }

    public void setException(RuntimeExecutionException exception) {
        finish(null, exception);
    }

    private void finish(ResultT result, RuntimeExecutionException exception) {
        if (complete)
            return;
        complete = true;
        this.result = result;
        this.exception = exception;
        for (OnCompleteListener<ResultT> listener : listeners)
            listener.onComplete(this);
        listeners.clear();
    }
}
