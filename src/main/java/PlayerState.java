/*
 * Tracks one player actor's health, mana, level, experience and action state against a shared
 * ActorView. Health is capped at world.maxHealth and mana at world.clipY, and setLevel refreshes
 * both caps from GameCanvas.party[WorldMap.mapStage]. addExperience feeds gainLevel, which raises
 * the level, refreshes the caps and then refills health and mana. setState sets targets from state
 * and pose, clears timers and picks frame as world.frameCounts[state] * facing; reset returns to
 * state 0 and moves to state 7 at zero health. Both do nothing while world.dirty is set.
 */
import javax.microedition.lcdui.Image;

public class PlayerState{
       ActorView world;
       int ammo;
       int cursorX,  cursorY;
       int offsetX,  offsetY;
       int level,  health,  mana;
       int experience;
       int state,  pose;
    boolean[] keysHeld;
    /**
     * Static, so shared by all instances; gainLevel sets it to 9.
     */
    static int levelUpTimer;
    int targetX,  targetY;

    int dirty,  facing,  frame;
    boolean facingLeft,  spawned,  visible;
       int ropeState,  posX,  frameLimit;
       Rect hitRect;
       int[] tileIndices;

       int[] stateDurations;
       int[] stateFrames;
       int actionIndex;
       boolean hurt,  onGround,  dead,invincible;
       int hitTimer,  attackTimer,  dashTimer,  pickupId,  climbState,  wallTimer,  deathTimer,  glideTime,  jumpTimer,  slideTimer,  fallTimer, ticks,  chargeLevel, spinAngle, swingAngle;
       Image sprite;
       int    screenX;
       int waitTimer;
       int[][] damageNumbers;
       boolean blocked;

       int blinkTimer;
       int frameLimit2;

 int score,  posY,  coins;
    int jumpLimit = 51;
    int anchor,jumpForce;

	int effectTimer, reloadTimer, bounceCount;
       int turnTimer,  airTime;
       int knockback,  stepX,  stepY;
       int damageTaken;
       Rect lastAction;
 int  pickupAmount;
       int pushX,  pushY;
       int aimY,  groundOffset;
       static int cameraX;

       public PlayerState(ActorView world){
        this.world = world;
        hitRect = new Rect();
        damageNumbers = new int[3][5];
        stepX = 1;
        stepY = 1;
        level = 1;
        frameLimit = 5;
        dirty = 0;
        visible = true;
        if(this.world.dirty){
          frame = 0;
        }else{
        	// On stages 2 and 3 frame keeps its default 0; facing is also still 0, so the product
        	// below is 0 as well.
        	if (GameCanvas.stage == 3 || GameCanvas.stage == 2){
        		
        	}else{
        // state is still 0 here, so the frame comes from frameCounts[0].
        frame = this.world.frameCounts[state] * facing;
        	}
        }

       }

       /**
        * Sets health, capped at world.maxHealth; unlike addHealth, this sets no lower bound.
        */
       public void setHealth(int health){
        this.health = health;
        if(world.maxHealth < this.health)this.health = world.maxHealth;
       }

       /**
        * Keeps health within 0..world.maxHealth.
        */
       public void addHealth(int health){
        this.health += health;
        if(this.health > world.maxHealth){
          this.health = world.maxHealth;
        }else if(this.health < 0){
          this.health = 0;
        }
       }

       public void hitFor(int amount){
        	// Hits below 1 become 1, so a hit of 0 still costs 1 health.
        	if(amount < 1) amount = 1;
            hurt = true;
            // Invincibility only suppresses the shake offsets; health and damageTaken still change.
            if (!invincible) {
                offsetX = GameCanvas.randomRange( -5, 5);
                offsetY = GameCanvas.randomRange( -5, 5);
            }
        // damageTaken accumulates the total damage taken.
        damageTaken += amount;
        	addHealth( -amount );
        }

       public void setMana(int mana){
        this.mana = mana;
        if(world.clipY < this.mana){
          this.mana = world.clipY;
        }
       }

       public void addMana(int mana){
        this.mana += mana;
        if(this.mana > world.clipY){
          this.mana = world.clipY;
        }else if(this.mana < 0){
          this.mana = 0;
        }
       }

       public void setLevel(int level){
        this.level = level;
        // Only the caps change here; health and mana are not clamped until setHealth and setMana
        // run.
        world.maxHealth = GameCanvas.party[WorldMap.mapStage].getMaxHp();
        world.clipY = GameCanvas.party[WorldMap.mapStage].getMaxMp();
       }

       /**
        * While world.typeId is nonzero, levels are not gained. Each level adds 2 bonus points, so
        * 3 levels add 6.
        */
       public void gainLevel(int levels){
        if(world.typeId != 0){
          return;
        }
        levelUpTimer = 9;
        level += levels;
        GameCanvas.party[WorldMap.mapStage].level = level;
        GameCanvas.party[WorldMap.mapStage].bonusPoints += levels * 2;
        // Only party slot 0 earns skill points and plays the level-up sound.
        if (WorldMap.mapStage == 0) {
            GameCanvas.skillPoints += levels;
            GameCanvas.sound.play("levelup", false);
            GameCanvas.sound.delayTicks = 1;
        }
        // Caps are refreshed before the refill, so health and mana fill to the new maximums.
        setLevel(level);
        setHealth(world.maxHealth);
        setMana(world.clipY);
       }

       public void addExperience(int xp){
        experience += xp;
        // The threshold is re-read each pass since it may change with the level. With a fixed
        // threshold of 100, 90 experience plus 250 gives 3 levels and leaves 40. The subtraction
        // happens even when gainLevel returns early.
        while(experience >= GameCanvas.party[WorldMap.mapStage].getExpToNextLevel()){
          experience -= GameCanvas.party[WorldMap.mapStage].getExpToNextLevel();
          gainLevel(1);
        }
        if(experience < 0){
          experience = 0;
        }
       }

       /**
        * depth is stored as frameLimit, which the constructor sets to 5.
        */
       public void setCursorPosition(int x, int y, int depth){
        frameLimit = depth;
        cursorX = x;
        cursorY = y;
       }

       public void reset(){
        if(world.dirty)return;
        targetX = 0;
        targetY = 0;
        jumpLimit = 51;
        state = 0;
        // facing is taken from pose only when pose is 0 or 1.
        if(pose <= 1){
          facing = pose;
        }
        dirty = 0;
        frame = (world.frameCounts[state] * facing);
        swingAngle = 0;
        attackTimer  = 0;
        jumpTimer  = 0;
        dashTimer  = 0;
		fallTimer = 0;
		waitTimer = 0;
        hitTimer = 0;
        climbState = 0;
 		if(wallTimer > 5)
                wallTimer = 0;
        // Health below 1 hides the actor, clears the push values and world.maxIndex, and enters
        // state 7.
        if(health < 1 && state != 7){
          visible = false;
          pushY = (pushX = 0);
          world.maxIndex = 0;
          health = 0;
          setState(7);
        }
       }

       public void setState(int state){
        if(world.dirty)return;
        switch(state){
          case 0:
          // Pose 8 is above 1, so the reset that follows keeps the existing facing.
          pose = 8;
          reset();
          // At zero health reset() has entered state 7, which stands.
          if(this.state == 7)return;
          break;
          case 1:
          case 5:
          targetX = cursorX;
          targetY = cursorY;
          if(state == 5){
            pose = 8;
          }

          break;
          case 2:
          // State 2 aims at (20, 0) for pose 0 or 1 and at (0, 10) for any other pose.
          if(pose != 1 && pose != 0){
            targetX = 0;
            targetY = 10;
          }else{
            targetX = 20;
            targetY = 0;
          }
          break;
        case 4:
        // State 4 aims at the cursor only for a nonzero world.typeId.
        if(world.typeId != 0){
          targetX = cursorX;
          targetY = cursorY;
          pose = 8;
        }
        break;
        default:
        break;
        }
        // waitTimer survives only a move from state 2 to state 5; jumpTimer is cleared when
        // climbState is 2 and the new state is not 5.
        if(!(state == 5 && this.state == 2)){
          waitTimer = 0;
          if (state != 5 && climbState == 2){
        	  jumpTimer = 0;
          }
        }
        this.state = state;

        // State 7 keeps the current frame unless world.typeId is positive.
        if(state == 7){
          if(world.typeId > 0){
            frame = 0;
          }
        }else{
          frame  = (world.frameCounts[this.state] * facing);
        }

        attackTimer  = 0;
        dashTimer  = 0;

		fallTimer = 0;
		hitTimer = 0;
        // dirty marks a state change; reset and the constructor set it back to 0.
        dirty = 1;
       }
    }
