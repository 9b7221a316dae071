/*
 * Wraps a Runnable as a background job that reports itself cancellable and silent; cancel does
 * nothing, so it has no effect on a body already running.
 */
package utils.docsview;

class SilentCancellableTask implements BackgroundJob{
	
	public boolean isCancellable(){
		return true;
	}

	public void run(){
		this.body.run();
	}
	
	public void cancel(){
		//do nothing
	}

	SilentCancellableTask(Runnable body){
		this.body=body;
	}

	final Runnable body;

	@Override
	public boolean isSilent(){
		return true;
	}
	
}
