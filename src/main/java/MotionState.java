/**
 * Holds one motion: a start method sets mode 1 to 3, or a launch method scales a distance by scale
 * (100, or 1000 under TycoonScreen.premium). Launches with stepMode 1 set mode 0 and place
 * currentPos at the target; those with stepMode 2 set a mode from 4 to 7 and start currentPos at
 * 0. updateResult then grades currentPos against startPos, both as 35ths of targetPos, and adjusts
 * energy; it divides by targetPos, so a launch with a nonzero distance must come first.
 */
public class MotionState {
   int   offset;
   int   result;
   int   maxFrames;
   int   frameCount;
   boolean active;
   int   mode;
   int   kind;
   int   startPos;
   int   currentPos;
   int   targetPos;
   int   speed;
   int   axis;
   int   stepMode;
   int   distA;
   int   distB;
   int   distC;
   int   distD;
   int   distE;
   int   distF;
   int   distG;
   int   distH;
   int   distI;
   int   step;
   int   yPos;
   int   scale;
   int   energy;
   int   wrapX;
    public MotionState() {
       // Premium uses a tenfold position scale (scale 1000 against 100) and more starting energy.
       if (TycoonScreen.premium){
           energy = 500;
    	   scale = 1000;
           kind = 0; 
       }else{
           energy = 100;
           scale = 100;
           kind = 2;}
   }

   public void startWalk() {
      mode = 1;
      frameCount = 0;
   }

   public void startRun() {
      mode = 2;
      frameCount = 0;
   }

   public void startJump() {
      mode = 3;
      frameCount = 0;
   }
   
   /**
    * Unlike launchDown, launchSouth and launchNorthEast, this leaves kind unchanged.
    */
   public void launchLeft(int dist){
   		mode = 0;
			axis = 0;
			stepMode = 1;
			// Distances are multiplied by scale, so dist 3 with scale 100 gives 300. Launches with
			// stepMode 1 start at the target, while those with stepMode 2 start at 0.
			distA = dist * scale;  	  
   			currentPos = targetPos = distA;        	      
   }
   
   public void launchRight(int dist){
      stepMode = 2;
      currentPos = 0;
      distB = dist * scale;
      targetPos = distB;
      mode = 4;
   }
  
   public void launchUp(int dist){
    kind = 4;
    axis = 1;
    stepMode = 2;
    currentPos = 0;
    distC = dist * scale;
    targetPos = distC;
    mode = 5;
   }

   public void launchDown(int dist){
			mode = 0;
			kind = 5;
			axis = 2;
			stepMode = 1;
			distE = dist * scale;
			currentPos = targetPos = distE;
    }
   
   public void launchNorth(int dist){
	   stepMode = 2;
	   currentPos = 0;
	   distF = dist * scale;
	   targetPos = distF;
	   mode = 6; 
   }
   
   public void launchSouth(int dist){
			mode = 0;
	   		kind = 6;
	   		axis = 3;
	   		stepMode = 1;
	   		distG = dist * scale;
	   		currentPos = targetPos = distG;
	   		 
    }
   
   public void launchEast(int dist){
		stepMode = 2;
	    currentPos = 0;
	    distH = dist * scale;
	    targetPos = distH;
	    mode = 7;  
   }
   
   /**
    * Sets the same mode 5 and axis 1 as launchUp, but kind 7 and distD.
    */
   public void launchWest(int dist){
		kind = 7;
	    axis = 1;
	    stepMode = 2;
	    currentPos = 0;
	    distD = dist * scale;
	    targetPos = distD;
	    mode = 5; 
   }
   
   public void launchNorthEast(int dist){
			mode = 0;
			kind = 8;
			axis = 4;
			stepMode = 1;
			distI = dist * scale;
			currentPos = targetPos = distI;
	}
   
	public void addEnergy(int e) {
		energy += e;
		if (energy < 0) {
			energy = 0;
		}
	}
	
	public void setStep(int step){
		this.step = step;
	}
	public void updateResult() {//translates position to a hit value
		int attempt = (startPos * 35) / targetPos;
		int actualHit = (currentPos * 35) / targetPos;
		// The minus 1 centres the best grade on actualHit one below attempt: result 1 covers
		// actualHit from attempt - 2 to attempt. Example: targetPos 300, startPos 150, currentPos
		// 120 gives attempt 17, actualHit 14, diff 2, so result 2 and 5 energy.
		int diff = Math.abs(attempt - actualHit - 1);
		if (diff < 2) {
			addEnergy(10);
			result = 1;
		} else if (diff < 3) {
			addEnergy(5);
			result = 2;
		} else if (diff < 4) {
			result = 3;
		} else {
			addEnergy(-diff);
			result = 4;
		}
	}
		
}
