package com.velvovan.HospitalStory;

import com.velvovan.prettytemplate.PrettyFacilityUserGenerator;

public class FruitPrettyFacilityUserGenerator extends PrettyFacilityUserGenerator {
	// score affects the spawn interval.
	// When score is 500, spawn interval is same as usual
	public boolean canGenerateFacilityUser(float stageTime, float currentScore, int currentUserCount) {
		
        // A max count of 0 or less means no cap.
        if (getMaxFacilityUserCount() > 0 && currentUserCount >= getMaxFacilityUserCount()) // maxcap achived, not spawn more
            return false;
        // score adds a factor of how long to wait before spawning
        float resultSpawnInterval = getSpawnInterval() + (500 - currentScore) / getAffectByScore();
		if (resultSpawnInterval < getMinSpawnInterval()) {
			// never spawn faster than the min spawn interval
        	if (stageTime - getSpawnTimer() > getMinSpawnInterval())
				return true;
			else
				return false;
        }
        else if (stageTime - getSpawnTimer() > resultSpawnInterval)
			return true;
		else
			return false;
	}
}
