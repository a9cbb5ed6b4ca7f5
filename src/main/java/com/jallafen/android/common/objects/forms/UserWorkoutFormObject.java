/*
 * Holds an editable workout log in memory: a list of blocks, each holding exercise forms, plus
 * timer state, totals and the fields sent to the server. It is built from a stored user workout,
 * from a plan workout for a given date, or blank. Navigation methods move an (IndexPath) cursor
 * across blocks and exercises, and removeExercise keeps that cursor aligned as entries disappear.
 * toJson flattens the log into a request map, and the offline queue keeps such maps in
 * workouts.json in the app's files directory, replacing an entry that has the same non-zero
 * workout_id. calculateTotals must run after exercise edits to refresh weight, calories, points
 * and distance; addExercises calls it itself.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.util.StringUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.time.LocalDate;
import java.time.ZoneOffset;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Fields below can also be read and written by name through get and set, so renaming a field
 * changes which keys those calls accept.
 */
@Ignore
public class UserWorkoutFormObject extends AppObject
{
  // Transient variables
  private double bodyWeight;
  /**
   * Each timer keeps a state and a separate nullable start stamp; this class only stores them and
   * never advances either timer itself.
   */
  private TimerState totalTimerState = TimerState.initial;
  private Long totalTimerRunningSince;
  private TimerState restTimerState = TimerState.initial;
  private Long restTimerRunningSince;

  /**
   * totalTime is copied from a stored workout and sent as total_workout_time, while calories,
   * weight, points and distance are overwritten whenever calculateTotals runs.
   */
  private long totalTime;
  private long restTime;
  private long calories;
  private double weight;
  private long points;
  private double distance;
  
  /**
   * Cursor as (block index, exercise index); null means nothing viewed yet, so
   * nextExerciseIndexPath() starts at the first block that has exercises.
   */
  private IndexPath lastViewedExercise;
  
  // Workout-related variables
  private long userWorkoutId;
  private Long userId;
  private long plan_workout_id; // id of the plan workout being logged, 0 if none
  private long workout_plan_id;
  private long gymId;
  private String notes;
  /**
   * -1 means no mood chosen; toJson sends null for any negative value, and reset returns it to -1.
   */
  private long mood = -1;
  private LocalDate workoutDate;
  private LocalDate loggedAt;
  protected String timeZone;
  /**
   * List order defines the section numbers used by every IndexPath.
   */
  private ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<>();
  protected ArrayList<Long> buddys = new ArrayList<>();
  private long userPlanId;
  protected String scoreType;
  protected Long timeLimit;
  protected Double scoreValueOne;
  protected Double scoreValueTwo;
  /**
   * True when any block has a non-empty block type or summary; recomputed by the two filled
   * constructors and by updateBlockState.
   */
  private Boolean hasSpecialBlocks = false;
  protected String instructions = "";
  protected Boolean isRx;
  private boolean favorite = false;
  protected String workoutType;
  // <editor-fold defaultstate="collapsed" desc="getters / setters">
  public Long getTotalTimerRunningSince()
  {
    return totalTimerRunningSince;
  }
  
  public void setTotalTimerRunningSince(Long totalTimerRunningSince)
  {
    this.totalTimerRunningSince = totalTimerRunningSince;
  }
  
  public TimerState getTotalTimerState()
  {
    return totalTimerState;
  }
  
  public void setTotalTimerState(TimerState totalTimerState)
  {
    this.totalTimerState = totalTimerState;
  }
  
  public TimerState getRestTimerState()
  {
    return restTimerState;
  }
  
  public void setRestTimerState(TimerState restTimerState)
  {
    this.restTimerState = restTimerState;
  }
  
  public Long getRestTimerRunningSince()
  {
    return restTimerRunningSince;
  }
  
  public void setRestTimerRunningSince(Long restTimerRunningSince)
  {
    this.restTimerRunningSince = restTimerRunningSince;
  }
  
  /**
   * Boxes the primitive field, so the result is never null.
   */
  public Long getTotalTime()
  {
    return totalTime;
  }
  
  public void setTotalTime(long totalTime)
  {
    this.totalTime = totalTime;
  }
  
  public long getRestTime()
  {
    return restTime;
  }
  
  public void setRestTime(long restTime)
  {
    this.restTime = restTime;
  }
  
  public double getDistance()
  {
    return distance;
  }

  public long getCalories()
  {
    return calories;
  }

  public double getWeight()
  {
    return weight;
  }

  public long getPoints()
  {
    return points;
  }

  public boolean isFavorite()
  {
    return favorite;
  }

  public void setFavorite(boolean favorite)
  {
    this.favorite = favorite;
  }
  
  /**
   * Blocks with a null exercise list count as empty, and so do a null or empty block list.
   */
  public boolean isEmpty()
  {
    // It's empty if no block has any exercises
    if(blocks != null)
    {
      for(UserWorkoutBlockForm block : blocks)
      {
        if(block.getExercises() != null)
        {
          if(block.getExercises().size() > 0)
          {
            return false;
          }
        }
      }
    }

    return true;
  }
  
  public double getBodyWeight()
  {
    return bodyWeight;
  }
  
  /**
   * Takes a whole number, which is widened into the double field.
   */
  public void setBodyWeight(long bodyWeight)
  {
    this.bodyWeight = bodyWeight;
  }
  
  public void setNotes(String notes)
  {
    this.notes = notes;
  }
  
  public String getNotes()
  {
    // Callers get the sanitized text, but toJson sends the raw notes field.
    return StringUtils.stringSanitize(notes);
  }

  public LocalDate getWorkoutDate()
  {
    return workoutDate;
  }

  public List<UserWorkoutBlockForm> getBlocks() {return blocks;}

  public Boolean getHasSpecialBlocks()
  {
    return hasSpecialBlocks;
  }

  public UserWorkoutFormObject.IndexPath getLastViewedExercise()
  {
    return lastViewedExercise;
  }

  public void setLastViewedExercise(IndexPath lastViewedExercise)
  {
    this.lastViewedExercise = lastViewedExercise;
  }

  public Long getWorkoutPlanId()
  {
    // Boxed from a primitive, so never null; 0 stands for no plan.
    return workout_plan_id;
  }

  public Long getPlanWorkoutId()
  {
    // Any value of 0 or less comes back as null, so callers can test for "no plan workout" with a
    // null check.
    return this.plan_workout_id > 0 ? this.plan_workout_id : null;
  }

  public long getUserWorkoutId()
  {
    return userWorkoutId;
  }

  public void setUserWorkoutId(long userWorkoutId)
  {
    this.userWorkoutId = userWorkoutId;
  }
  public Long getUserId()
  {
    return userId;
  }
  
  public Boolean getRx()
  {
    return isRx;
  }

  public String getWorkoutType()
  {
    return workoutType;
  }

  public String getScoreType()
  {
    return scoreType;
  }

  public Long getTimeLimit()
  {
    return timeLimit;
  }

  public void setTimeLimit(Long timeLimit)
  {
    this.timeLimit = timeLimit;
  }

  public Double getScoreValueOne()
  {
    return scoreValueOne;
  }

  public Double getScoreValueTwo()
  {
    return scoreValueTwo;
  }

  public void setScoreValueOne(Double scoreValueOne)
  {
    this.scoreValueOne = scoreValueOne;
  }

  public void setScoreValueTwo(Double scoreValueTwo)
  {
    this.scoreValueTwo = scoreValueTwo;
  }

  // </editor-fold>

  public void setWorkoutDate(LocalDate workoutDate)
  {
    this.workoutDate = workoutDate;
  }
  
  public void setLoggedAt(LocalDate loggedAt)
  {
    this.loggedAt = loggedAt;
  }
  
  // <editor-fold defaultstate="collapsed" desc="Helper classes">
  public static class IndexPath implements Serializable
  {
    /**
     * section is a block index and row an exercise index inside that block; both are boxed and may
     * be null.
     */
    Integer section;
    Integer row;

    public IndexPath(Integer section, Integer row)
    {
      this.section = section;
      this.row = row;
    }

    public Integer getSection()
    {
      return section;
    }

    public Integer getRow()
    {
      return row;
    }

    /**
     * Compares by value, which lets removeExercise detect that the removed entry is the one being
     * viewed.
     */
    @Override
    public boolean equals(Object o)
    {
      if(this == o) return true;
      if(o == null || getClass() != o.getClass()) return false;
      IndexPath that = (IndexPath)o;
      return Objects.equals(section, that.section) && Objects.equals(row, that.row);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(section, row);
    }
  }
  
  public enum TimerState 
  {
    initial,
    running,
    paused,
    finished
  }
  // </editor-fold>

  public UserWorkoutFormObject(final UserWorkout userWorkout, List<Exercise> exercises, Map<Long, UserWorkoutBlockExercise> historyExerciseMap)
  {
    // Init workout
    userId = userWorkout.getUserId();
    userWorkoutId = userWorkout.getUserWorkoutId();
    // A missing plan id becomes 0, the "none" value that getPlanWorkoutId, toJson and
    // isCustomWorkout test for.
    workout_plan_id = userWorkout.getWorkoutPlanId() == null ? 0 : userWorkout.getWorkoutPlanId();
    plan_workout_id = userWorkout.getPlanWorkoutId() == null ? 0 : userWorkout.getPlanWorkoutId();

    totalTime = userWorkout.getTotalTime();
    calories = userWorkout.getTotalCalories();
    points = userWorkout.getTotalPoints();
    distance = userWorkout.getTotalDistance();
    weight = userWorkout.getTotalWeight();
    // A null gym id becomes 0, which toJson sends as null.
    gymId = userWorkout.getGymId() != null ? userWorkout.getGymId() : 0;
    mood = userWorkout.getMood();
    this.name = userWorkout.getName();
    notes = userWorkout.getNotes();

    buddys = userWorkout.getBuddys();

    workoutDate = DateUtils.toLocalDate(userWorkout.getWorkoutDate());
    loggedAt = DateUtils.toLocalDate(userWorkout.getLoggedAt());
    timeZone = userWorkout.getTimeZone();
    favorite = userWorkout.getFavorite();
    isRx = userWorkout.getRx();
    workoutType = userWorkout.getEntryType();
    scoreType = userWorkout.getScoreType();
    timeLimit = userWorkout.getTimeLimit();
    scoreValueOne = userWorkout.getScoreValueOne();
    scoreValueTwo = userWorkout.getScoreValueTwo();
    instructions = userWorkout.getInstructions();

    // Determine user's current plan
    UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(this.plan_workout_id);

    // userPlanId is set only for an active plan; otherwise it stays 0, and because it is a
    // primitive, toJson still sends user_plan_id as 0 rather than leaving it out.
    if(userPlan != null && userPlan.getIsActive())
    {
      userPlanId = userPlan.getUserPlanId();
    }

    // Go through blocks and exercises
    ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<>();

    for(UserWorkoutBlock workoutBlock : userWorkout.getBlocks())
    {
      // Every block form gets the same exercise list and history map, so each can look up its
      // exercise details and previous results.
      UserWorkoutBlockForm blockForm = new UserWorkoutBlockForm(workoutBlock, exercises, historyExerciseMap);
      blocks.add(blockForm);

      // Once one block sets the flag, later blocks skip the check.
      if(this.hasSpecialBlocks == false)
      {
        this.hasSpecialBlocks = blockForm.getBlockType().length() > 0 || blockForm.blockSummary().length() > 0;
      }
    }

    // Built in a local list and assigned at the end; the local shadows the field.
    this.blocks = blocks;
  }

  /**
   * Starts a fresh log from a plan workout; userWorkoutId stays 0, so saving it to the offline
   * queue appends a new entry instead of replacing one.
   */
  public UserWorkoutFormObject(PlanWorkout planWorkout, List<Exercise> exercises, Map<Long, UserWorkoutBlockExercise> historyExerciseMap, Long userId, LocalDate campaignDate)
  {
    this.userId = userId;
    plan_workout_id = planWorkout.getPlanWorkoutId();
    workout_plan_id = planWorkout.getPlanId();
    this.name = planWorkout.getName();
    // Uses the device's default time zone ID, since a plan workout has none of its own.
    timeZone = Calendar.getInstance().getTimeZone().getID();
    favorite = false;
    isRx = true;

    workoutType = planWorkout.getEntryType();
    scoreType = planWorkout.getScoreType();
    timeLimit = planWorkout.getTimeLimit();
    instructions = planWorkout.getInstructions();

    // Both dates take the campaign date, and toJson needs them to be non-null.
    workoutDate = campaignDate;
    loggedAt = campaignDate;

    // Determine user's current plan
    UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(plan_workout_id);

    if(userPlan != null && userPlan.getIsActive())
    {
      userPlanId = userPlan.getUserPlanId();
    }

    // Go through blocks and exercises
    ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<>();

    for(PlanWorkoutBlock planWorkoutBlock : planWorkout.getBlocks())
    {
      UserWorkoutBlockForm blockForm = new UserWorkoutBlockForm(planWorkoutBlock, exercises, historyExerciseMap);
      blocks.add(blockForm);

      if(this.hasSpecialBlocks == false)
      {
        this.hasSpecialBlocks = blockForm.getBlockType().length() > 0 || blockForm.blockSummary().length() > 0;
      }
    }

    this.blocks = blocks;

    // If this is an alternative workout, append extra information to the end of the name
    for(PlanWorkout.AlternateWorkout alternateWorkout : planWorkout.getAlternateWorkouts())
    {
      // Only the alternate entry for this plan workout matters; the loop stops at the first match
      // whether or not it changes the name.
      if(alternateWorkout.getPlanWorkoutId().intValue() != planWorkout.getPlanWorkoutId().intValue())
      {
        continue;
      }

      if(alternateWorkout.getAppendToName())
      {
        // For example, name "Leg Day" with label "Easy" becomes "Leg Day (Easy)".
        this.name += " (" + alternateWorkout.getLabel() + ")";
      }

      break;
    }
  }

  /**
   * Blank custom log with no blocks; both plan ids stay 0, so isCustomWorkout is true until a
   * workout id is set.
   */
  public UserWorkoutFormObject(Long userId, LocalDate campaignDate, String name)
  {
    this.userId = userId;
    timeZone = Calendar.getInstance().getTimeZone().getID();
    this.name = name;
    this.isRx = true;
    this.workoutType = "block";

    workoutDate = campaignDate;
    loggedAt = campaignDate;
  }

  public JSONObject toJson()
  {
    Long loggedAtSeconds = null;
    // Both timestamps are epoch seconds at UTC midnight of the date, not milliseconds. For
    // example, 2 Jan 1970 becomes 86400. Both throw if workoutDate or loggedAt is null, and the
    // first constructor leaves them null when the stored dates are missing.
    Long workoutDateSeconds = workoutDate.atStartOfDay(ZoneOffset.UTC).toInstant().getEpochSecond();
    loggedAtSeconds = loggedAt.atStartOfDay(ZoneOffset.UTC).toInstant().getEpochSecond();

    // addToDictionary drops null values, so unset object fields are left out, while primitive
    // fields, boxed here, are always sent.
    JSONObject result = new JSONObject();
    addToDictionary(result, "user_id", userId);
    addToDictionary(result, "workout_id", userWorkoutId);
    addToDictionary(result, "via_logger", true);
    addToDictionary(result, "completed", true);

    addToDictionary(result, "name", name);
    addToDictionary(result, "notes", notes);

    addToDictionary(result, "workout_date", workoutDateSeconds);
    addToDictionary(result, "logged_at", loggedAtSeconds);
    addToDictionary(result, "time_zone", timeZone);
    addToDictionary(result, "provider", "android");
    addToDictionary(result, "user_plan_id", userPlanId);
    addToDictionary(result, "body_weight", bodyWeight);
    addToDictionary(result, "total_workout_time", totalTime);
    addToDictionary(result, "favorite", favorite);
    addToDictionary(result, "entry_type", workoutType);
    addToDictionary(result, "score_type", scoreType);
    addToDictionary(result, "time_limit", timeLimit);
    addToDictionary(result, "score_value", scoreValueOne);
    addToDictionary(result, "score_value_two", scoreValueTwo);
    addToDictionary(result, "instructions", instructions);

    // rx is sent only for scored workouts.
    if(scoreType != null) addToDictionary(result, "rx", isRx);

    // Each of these keys is first put as null so it is always present, then overwritten only when
    // set; for example gymId 0 gives "gym_id": null, and save keeps such nulls when writing the
    // file.
    result.put("plan_workout_id", null);
    if(plan_workout_id > 0) addToDictionary(result, "plan_workout_id", plan_workout_id);
    result.put("gym_id", null);
    // gymId defaults to 0, "no gym", which stays null.
    if(gymId > 0) addToDictionary(result, "gym_id", gymId);
    result.put("mood", null);
    // -1 stays null, while 0 is a real mood and is sent.
    if(mood >= 0) addToDictionary(result, "mood", mood);
    result.put("buddys", null);
    // A null or empty buddy list leaves buddys null rather than an empty array.
    if (buddys != null && buddys.size() > 0)
    {
      JSONArray buddysResult = new JSONArray();

      for (int i = 0; i < buddys.size(); i++)
      {
        buddysResult.add(buddys.get(i));
      }

      result.put("buddys", buddysResult);
    }

    // Blocks
    result.put("blocks_attributes", new JSONArray());

    for(UserWorkoutBlockForm blockForm : blocks)
    {
      ((JSONArray)result.get("blocks_attributes")).add(blockForm.toJSON());
    }

    return result;
  }

  /**
   * Points start at a base of 25 before exercises are added, so a workout with no exercises scores
   * 25; two exercises worth 10 points each give 45.
   */
  public void calculateTotals()
  {
    weight = 0;
    calories = 0;
    points = 25;
    distance = 0;

    for(UserWorkoutBlockForm block : blocks)
    {
      for(UserWorkoutBlockExerciseForm exercise : block.exercises)
      {
        // Each exercise recomputes its own totals first, so the sums never use stale values.
        exercise.calculateTotals();

        weight += exercise.getTotalWeight();
        calories += exercise.getTotalCalories();
        points += exercise.getTotalPoints();
        distance += exercise.getDistance();
      }
    }
  }

  public Object get(String key)
  {
    try
    {
      // getDeclaredField searches only the runtime class itself, not its superclasses; any
      // failure, including an unknown key, returns null.
      Field field = this.getClass().getDeclaredField(key);
      field.setAccessible(true);
      return field.get(this);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public Boolean set(String key, Object value)
  {
    try
    {
      // writeField with forced access searches the class hierarchy; an unknown name or a value of
      // the wrong type ends in false instead of throwing.
      FieldUtils.writeField(this, key, value, true);
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }
  
  private void addToDictionary(JSONObject dict, String key, Object value)
  {
    // Keeps null out of the map, so callers that need an explicit null use put directly.
    if(value != null)
    {
      dict.put(key, value);
    }
  }

  //region Offline Persistence

  public void saveToOfflineQueue()
  {
    // Loads the whole queue, drops the old copy of this workout if it has a server id, appends the
    // current JSON and rewrites the file; each save of a workout with id 0 appends another entry.
    List<Map<String, Object>> list = saved();

    // With id 0 there is nothing to match, since new workouts all carry workout_id 0.
    if(this.userWorkoutId > 0)
    {
      for (Map<String, Object> workout : list)
      {
        // fastjson may parse small numbers as Integer, so the id is read as a Number.
        if(((Number) workout.get("workout_id")).longValue() != this.userWorkoutId)
        {
          continue;
        }
        // Removing inside the for-each loop is allowed only because break follows at once;
        // continuing the loop after a removal would throw ConcurrentModificationException.
        list.remove(workout);
        break;
      }
    }

    // New entries go to the end, so the queue keeps save order.
    list.add(this.toJson());

    save(list);
  }

  //endregion
  
  //region Indexing
  public IndexPath indexPath(UserWorkoutBlockExerciseForm cursor)
  {
    // iterate over all blocks to find the cursor
    for(Integer blockIndex = 0; blockIndex < this.blocks.size(); blockIndex++)
    {
      UserWorkoutBlockForm block = this.blocks.get(blockIndex);

      for(Integer exerciseIndex = 0; exerciseIndex < block.getExercises().size(); exerciseIndex++)
      {
        UserWorkoutBlockExerciseForm exercise = block.getExercises().get(exerciseIndex);

        // Compares by identity, so only the same instance matches; a form in no block gives null.
        if(exercise == cursor)
        {
          return new IndexPath(blockIndex, exerciseIndex);
        }
      }
    }

    return null;
  }

  public IndexPath nextExerciseIndexPath()
  {
    // Finds the first block with exercises; null blocks or all-empty blocks make the method return
    // null.
    Boolean hasExercise = false;
    Integer firstSection = 0;

    if(this.blocks != null)
    {
      for(Integer section = 0; section < this.blocks.size(); section++)
      {
        if(this.blocks.get(section).getExercises().size() > 0)
        {
          hasExercise = true;
          firstSection = section;
          break;
        }
      }
    }

    if(!hasExercise)
    {
      return null;
    }

    // firstSection is the first block that holds exercises.
    if(this.lastViewedExercise == null && hasExercise)
    {
      return new IndexPath(firstSection, 0);
    }

    // With a cursor set, the next position is worked out from it.
    return this.nextExerciseIndexPath(this.lastViewedExercise);
  }

  //Returns valid indexpath to the previous exercise
  public IndexPath prevExerciseIndexPath(IndexPath indexPath)
  {
    if(indexPath == null)
    {
      return null;
    }

    Integer section = indexPath.getSection();
    Integer row = indexPath.getRow();
    
    // MIN_VALUE marks "no previous exercise"; for example (0,0) gives null.
    Integer nextSection = Integer.MIN_VALUE;
    Integer nextRow = Integer.MIN_VALUE;

    // For example (2,3) gives (2,2), and (2,0) gives block 1 at its last exercise index.
    if(row > 0)
    {
      // get the previous exercise in the same section
      nextSection = section;
      nextRow = row - 1;
    }
    else
    {
      if(section > 0)
      {
        // get the last exercise in the previous section
        nextSection = section - 1;
        UserWorkoutBlockForm prevSectionForm = this.blocks.get(nextSection);
        nextRow = prevSectionForm.exercises.size() - 1;
      }
    }

    if(nextSection == Integer.MIN_VALUE || nextRow == Integer.MIN_VALUE)
    {
      return null;
    }

    return new IndexPath(nextSection, nextRow);
  }

  //Returns valid indexpath (section, row) to the next indexpath
  public IndexPath nextExerciseIndexPath(IndexPath indexPath)
  {
    if(indexPath == null)
    {
      return null;
    }
    
    Integer section = indexPath.getSection();
    Integer row = indexPath.getRow();
    
    // stays on the current exercise while it still has sets remaining
    Integer nextSection = section;
    Integer nextRow = row;
    
    // get a reference to the current section and exercise
    UserWorkoutBlockForm sectionForm = this.blocks.get(section);
    // The path must point at an existing exercise, or get throws IndexOutOfBoundsException.
    UserWorkoutBlockExerciseForm exerciseForm = sectionForm.getExercises().get(row);
    // Needs the block to hold at least one exercise.
    UserWorkoutBlockExerciseForm firstExerciseForm = sectionForm.exercises.get(0);

    // Moves on when the block is cyclical (one set per pass) or the current exercise has at most
    // one set left; otherwise the same path comes back, for example a plain block whose exercise
    // has 3 sets remaining.
    if(sectionForm.isBlockTypeCyclical() || exerciseForm.remainingSetCount() <= 1)
    {
      // get the next exercise in the same section
      if(row < sectionForm.exercises.size() - 1)
      {
        nextSection = section;
        nextRow = row + 1;
      }
      else if(sectionForm.isBlockTypeCyclical() && !firstExerciseForm.isComplete())
      {
        // in a cyclical block, wrap around to the first exercise while it isn't complete
        nextSection = section;
        nextRow = 0;
      }
      else if((section + 1) < this.blocks.size())
      {
        // get the next exercise in the next section
        nextSection = section + 1;
        nextRow = 0;
      }
      else
      {
        // Last exercise of the last block with nothing left to revisit, so the method returns
        // null.
        nextSection = Integer.MIN_VALUE;
        nextRow = Integer.MIN_VALUE;
      }
    }
    
    if(nextSection == Integer.MIN_VALUE || nextRow == Integer.MIN_VALUE)
      return null;
    
    return new IndexPath(nextSection, nextRow);
  }
  //endregion  

  public void fillExercises(Map<Long, Exercise> exerciseMap)
  {
    // Passes the map to each block so its exercise forms can be filled in from it.
    for(UserWorkoutBlockForm block : this.blocks)
    {
      block.fillExercises(exerciseMap);
    }
  }

  public void updateBlockState()
  {
    // Cleared first so the flag reflects the blocks as they are now, not an earlier state.
    this.hasSpecialBlocks = false;

    for(UserWorkoutBlockForm blockForm : this.blocks)
    {
      // Each block adds any missing sets before the flag is worked out again.
      blockForm.fillMissingSets();

      if(this.hasSpecialBlocks == false)
      {
        this.hasSpecialBlocks = blockForm.getBlockType().length() > 0 || blockForm.blockSummary().length() > 0;
      }
    }
  }

  /**
   * Copies through Java object serialization rather than super.clone, so nested blocks and
   * exercises are copied as well; any failure is logged and gives null.
   */
  @Override
  public UserWorkoutFormObject clone()
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(this);

      ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
      ObjectInputStream in = new ObjectInputStream(bis);

      return (UserWorkoutFormObject)in.readObject();
    }
    catch(Exception e)
    {
      Log.e("", e.getMessage() + "");
      Log.e("", Log.getStackTraceString(e) + "");

      return null;
    }
  }

  public List<Long> allExerciseIds()
  {
    // The set drops ids repeated across blocks; the order of the returned list is not defined.
    HashSet<Long> result = new HashSet<>();

    for(UserWorkoutBlockForm blockForm : this.blocks)
    {
      result.addAll(blockForm.allExerciseIds());
    }

    return new ArrayList(result);
  }

  /**
   * New exercises always go into the last block; an empty workout first gets one new empty block.
   */
  public void addExercises(List<Exercise> exercises, Map<Long, UserWorkoutBlockExercise> historyExerciseMap)
  {
    // Add exercises to the last block, creating one if there are none
    if(this.blocks.size() < 1)
    {
      UserWorkoutBlockForm block = new UserWorkoutBlockForm();

      this.blocks.add(block);
    }

    this.blocks.get(this.blocks.size()-1).addExercises(exercises, historyExerciseMap);

    // Totals are refreshed here so the caller doesn't need to.
    calculateTotals();
  }

  /**
   * Moves the cursor before removal: removing the viewed entry clears it, and removing an earlier
   * row in the same block shifts it up by one. The Crashlytics logs record which branch ran.
   */
  public void removeExercise(IndexPath exerciseIndexPath)
  {
    FirebaseCrashlytics.getInstance().log("removeExercise 1");
    if(exerciseIndexPath.equals(this.lastViewedExercise))
    {
      FirebaseCrashlytics.getInstance().log("removeExercise 2");
      this.lastViewedExercise = null;
    }
    else if((this.lastViewedExercise != null) && (exerciseIndexPath.section == this.lastViewedExercise.section))
    {
      FirebaseCrashlytics.getInstance().log("removeExercise 3");
      if(exerciseIndexPath.row < this.lastViewedExercise.row)
      {
        FirebaseCrashlytics.getInstance().log("removeExercise 4");
        Integer nextCursorRow = this.lastViewedExercise.row - 1;
        Integer nextCursorSection = this.lastViewedExercise.section;

        if(nextCursorRow >= 0)
        {
          FirebaseCrashlytics.getInstance().log("removeExercise 5");
          this.lastViewedExercise = new IndexPath(nextCursorSection, nextCursorRow);
        }
      }
    }

    FirebaseCrashlytics.getInstance().log("removeExercise 6");
    UserWorkoutBlockForm blockForm = this.blocks.get(exerciseIndexPath.section);
    UserWorkoutBlockExerciseForm exerciseForm = blockForm.exercises.get(exerciseIndexPath.row);

    blockForm.exercises.remove(exerciseForm);

    // A block left empty is removed, and a cursor in a later block moves down one section; for
    // example cursor (2,1) becomes (1,1) after the only exercise of block 0 is removed.
    if(blockForm.exercises.size() < 1)
    {
      FirebaseCrashlytics.getInstance().log("removeExercise 7");
      this.blocks.remove(blockForm);

      if((this.lastViewedExercise != null) && (exerciseIndexPath.section < this.lastViewedExercise.section))
      {
        FirebaseCrashlytics.getInstance().log("removeExercise 8");
        Integer nextCursorRow = this.lastViewedExercise.row;
        Integer nextCursorSection = this.lastViewedExercise.section - 1;

        this.lastViewedExercise = new IndexPath(nextCursorSection, nextCursorRow);
      }
    }
  }

  /**
   * Clears the server id and per-session details so the same form can be logged again as a new
   * workout; name, dates, plan ids and block layout stay, and each block resets itself.
   */
  public void reset()
  {
    this.userWorkoutId = 0;
    this.gymId = 0;
    this.mood = -1;
    this.notes = null;
    this.buddys = new ArrayList<>();
    this.timeZone = Calendar.getInstance().getTimeZone().getID();
    this.favorite = false;
    this.lastViewedExercise = null;

    if(this.blocks != null)
    {
      for(int i = 0; i < this.blocks.size(); i++)
      {
        this.blocks.get(i).reset();
      }
    }
  }

  public Boolean isComplete()
  {
    // A workout with no blocks counts as complete.
    for(UserWorkoutBlockForm block : this.blocks)
    {
      if(!block.isComplete())
      {
        return false;
      }
    }

    return true;
  }

  public Boolean isCustomWorkout()
  {
    // Custom means tied to neither a plan workout nor a saved workout; both ids use 0 for none.
    return this.plan_workout_id < 1 && this.userWorkoutId < 1;
  }

  public static List<Map<String, Object>> saved()
  {
    // The queue is one JSON array of workout maps in the app's private files directory.
    File internal = Application.getInstance().getFilesDir();
    File file = new File(internal, "workouts.json");

    StringBuilder text = new StringBuilder();
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;

      // Reads the whole file; a missing or unreadable file is logged and recorded to Crashlytics,
      // and ends with an empty list.
      while((line = br.readLine()) != null)
      {
        text.append(line);
        text.append('\n');
      }
      br.close();
    }
    catch(Exception e)
    {
      Log.e("UserWorkoutFormObject", e.getMessage());
      Log.e("UserWorkoutFormObject", e.getStackTrace() + "");
      FirebaseCrashlytics.getInstance().recordException(e);
    }

    // An empty or unread file gives a new empty list rather than parsing nothing.
    if(text.length() < 1)
    {
      return new ArrayList();
    }

    // Able to crash here
    return (List<Map<String, Object>>) JSON.parse(text.toString());
  }

  public static void save(List<Map<String, Object>> list)
  {
    // WriteMapNullValue keeps keys that hold null, such as gym_id, in the written JSON.
    String json = JSON.toJSONString(list, SerializerFeature.WriteMapNullValue);

    File internal = Application.getInstance().getFilesDir();
    File file = new File(internal, "workouts.json");

    try
    {
      // Overwrites the whole file each time; write errors are logged but never reach the caller.
      FileOutputStream outputStream = new FileOutputStream(file);
      outputStream.write(json.getBytes());
      outputStream.close();
    }
    catch(Exception e)
    {
      Log.e("UserWorkoutFormObject", e.getMessage());
      Log.e("UserWorkoutFormObject", e.getStackTrace() + "");
      FirebaseCrashlytics.getInstance().log(e.getMessage() + "");
      FirebaseCrashlytics.getInstance().log(e.getStackTrace() + "");
    }

  }
}
