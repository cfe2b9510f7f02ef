/*
 * Runnable that advances MainActivity by one paragraph unless it is paused.
 */
package elsaro.wolf.speedreading;

class DelayedPageTurner implements Runnable{


	final MainActivity mainActivity;

	DelayedPageTurner(MainActivity mainActivity){
		this.mainActivity = mainActivity;
	}

	@Override
	public void run(){
		if(!mainActivity.isPause) mainActivity.changePara(1);
	}

}
