/*
 * Holds the integer codes and string keys that the media classes pass between each other and a
 * playback service. These are the what values of Message objects, Bundle keys for their data,
 * state and error codes carried in a message argument, Intent action strings and notification
 * settings. Receivers compare codes only by value, so a number or string must stay distinct within
 * the group a receiver switches on.
 */
package com.renlelix.mobile.plugins.nativeutils;

/**
 * Common constants shared through the media classes
 *
 */
final class MediaConstants {

	// Messages
	
	static final int MESSAGE_REGISTER_CLIENT_REQUEST = 1;
	/**
	 * Request and result codes run in pairs, each request odd and its result the next even number;
	 * the sequence skips from 14 to 21.
	 */
	static final int MESSAGE_REGISTER_CLIENT_RESULT = 2;
	static final int MESSAGE_START_RECORDING_REQUEST = 3;
	static final int MESSAGE_START_RECORDING_RESULT = 4;
	static final int MESSAGE_STOP_RECORDING_REQUEST = 5;
	static final int MESSAGE_STOP_RECORDING_RESULT = 6;
	static final int MESSAGE_START_PLAYING_REQUEST = 7;
	static final int MESSAGE_START_PLAYING_RESULT = 8;
	static final int MESSAGE_PAUSE_PLAYING_REQUEST = 9;
	static final int MESSAGE_PAUSE_PLAYING_RESULT = 10;
	static final int MESSAGE_STOP_PLAYING_REQUEST = 11;
	static final int MESSAGE_STOP_PLAYING_RESULT = 12;
	static final int MESSAGE_UPDATE_TIME_REQUEST = 13;
	static final int MESSAGE_UPDATE_TIME_RESULT = 14;
	static final int MESSAGE_UPDATE_TRACK_INFO_REQUEST = 21;
	static final int MESSAGE_UPDATE_TRACK_INFO_RESULT = 22;
	static final int MESSAGE_UPDATE_ARTWORK_REQUEST = 23;
	static final int MESSAGE_UPDATE_ARTWORK_RESULT = 24;
	static final int MESSAGE_END_SERVICE_REQUEST = 25;
	static final int MESSAGE_END_SERVICE_RESULT = 26;
	static final int MESSAGE_AUDIO_ERROR_REQUEST = 27;
	static final int MESSAGE_AUDIO_ERROR_RESULT = 28;
	
	/**
	 * KEY_STREAM_URL is written into a Bundle together with KEY_STREAM_FOR_LISTEN_LIVE when a
	 * player item asks the service to create a stream.
	 */
	static final String KEY_STREAM_URL = "STREAM_URL";
	static final String KEY_TRACK_TITLE = "TRACK_TITLE";
	static final String KEY_TRACK_ARTIST = "TRACK_ARTIST";
	static final String KEY_TRACK_ARTWORK = "TRACK_ARTWORK";
	
	/**
	 * Codes from 2001 upward: the MESSAGE_SERVICE_*_STREAM codes are sent by MediaItemPlayer
	 * together with its index, and the MESSAGE_CLIENT_AUDIO_* codes come back from the service and
	 * are matched in MediaItemPlayer.handleServiceMessage.
	 */
	static final int MESSAGE_SERVICE_UPDATE_PLAY_STATE = 2001; 
	static final int MESSAGE_SERVICE_UPDATE_PAUSE_STATE = 2002; 
	static final int MESSAGE_SERVICE_UPDATE_STOP_STATE = 2003;
	static final int MESSAGE_CLIENT_UPDATE_NOW_PLAYING = 2004;
	static final int MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER = 2005;
	static final int MESSAGE_CLIENT_AUDIO_PROGRESS = 2006;
	static final int MESSAGE_CLIENT_AUDIO_STATE_CHANGE = 2007;
	static final int MESSAGE_CLIENT_AUDIO_ERROR = 2008;
	static final int MESSAGE_SERVICE_ACTIVITY_RESUMED = 2009;
	static final int MESSAGE_SERVICE_ACTIVITY_PAUSED = 2010;
	static final int MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND = 2011;
	static final int MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND = 2012;
	static final int MESSAGE_SERVICE_CREATE_STREAM = 2013;
	static final int MESSAGE_SERVICE_PLAY_STREAM = 2014;
	static final int MESSAGE_SERVICE_PAUSE_STREAM = 2015;
	static final int MESSAGE_SERVICE_STOP_STREAM = 2016;
	static final int MESSAGE_SERVICE_DESTROY_STREAM = 2017;
	static final int MESSAGE_SERVICE_INTERRUPT_STREAM = 2018;
	static final int MESSAGE_SERVICE_RESUME_STREAM = 2019;
	static final int MESSAGE_SERVICE_REMOTE_TOGGLE = 2020; 
	static final int MESSAGE_SERVICE_REMOTE_PLAY = 2021;
	static final int MESSAGE_SERVICE_REMOTE_PAUSE = 2022; 
	static final int MESSAGE_SERVICE_REMOTE_STOP = 2023;
	static final int MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS = 2024;
	static final int MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS = 2025;
	
	// Streaming platform
	
	static final String KEY_STREAM_FOR_LISTEN_LIVE = "STREAM_FOR_LISTEN_LIVE";
	/**
	 * Both keys are read from the data of a progress message, each with a default of 0 when
	 * absent.
	 */
	static final String KEY_STREAM_TOTAL_TIME_MS = "STREAM_TOTAL_TIME_MS";
	static final String KEY_STREAM_PERCENT = "STREAM_PERCENT";
	
	static final String KEY_MAIN_ACTIVITY_CLASS_NAME = "MAIN_ACTIVITY_CLASS_NAME";
	static final String KEY_MAIN_ACTIVITY_PACKAGE_NAME = "MAIN_ACTIVITY_PACKAGE_NAME";
	
	/**
	 * MEDIA_STATE_NONE is the state a player item starts in; the other states arrive in arg2 of a
	 * state-change message and are stored by the item.
	 */
	static final int MEDIA_STATE_NONE = 0;
	static final int MEDIA_STATE_PREPARED = 1001;
	static final int MEDIA_STATE_BUFFERING = 1002;
	static final int MEDIA_STATE_PLAYING = 1003;
	static final int MEDIA_STATE_PAUSED = 1004;
	static final int MEDIA_STATE_STOPPED = 1005;
	static final int MEDIA_STATE_RECORDING = 1006;
	static final int MEDIA_STATE_ENCODING = 1007;
	static final int MEDIA_STATE_ERROR = 1008;
	
	/**
	 * Error codes arrive in arg2 of an error message and share the 1000s range with the state
	 * codes, so a value only has meaning together with the message code it came with; for example
	 * 1001 is both MEDIA_ERROR_FILE_STREAM_GET_PROPERTY_FAILED and MEDIA_STATE_PREPARED.
	 */
	static final int MEDIA_ERROR_NETWORK_CONNECTION_FAILED = 1000;
	static final int MEDIA_ERROR_FILE_STREAM_GET_PROPERTY_FAILED = 1001;
	static final int MEDIA_ERROR_FILE_STREAM_OPEN_FAILED = 1005;
	static final int MEDIA_ERROR_FILE_STREAM_NOT_SUPPORTED = 1006;
	static final int MEDIA_ERROR_AUDIO_DATA_NOT_FOUND = 1007;
	static final int MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED = 1010;
	static final int MEDIA_ERROR_AUDIO_BUFFER_RELEASE_FAILED = 1016;
	static final int MEDIA_ERROR_FILE_DECODER_CREATION_FAILED = 1023;
	
	static final int MEDIA_ERROR_TIMED_OUT = 1022;
	
	// Actions comming from lock screen
	static final String ACTION_PLAY_PAUSE = "com.renlelix.mobile.plugins.nativeutils.action.PLAY_PAUSE";
	/**
	 * This has the same string value as ORDER_STOP, so an equality check on the action text
	 * matches either constant.
	 */
	static final String ACTION_STOP = "com.renlelix.mobile.plugins.nativeutils.action.STOP";
	
	static final String KEY_ALARM_TITLE = "ALARM_TITLE";
	static final String KEY_ALARM_BODY = "ALARM_BODY";
	
	// For actions comming from widget buttons
	static final String ACTION_ORDER = "com.renlelix.mobile.plugins.nativeutils.action.ORDER";
	static final String ACTION_ORDER_KEY = "com.renlelix.mobile.plugins.nativeutils.action.ORDER_KEY";

	static final String ORDER_PLAY = "com.renlelix.mobile.plugins.nativeutils.action.PLAY";
	static final String ORDER_PAUSE = "com.renlelix.mobile.plugins.nativeutils.action.PAUSE";
	static final String ORDER_STOP = "com.renlelix.mobile.plugins.nativeutils.action.STOP";
	static final String ORDER_URL = "com.renlelix.mobile.plugins.nativeutils.action.URL";
	static final String ORDER_TOGGLE_PLAYBACK = "com.renlelix.mobile.plugins.nativeutils.action.TOGGLE_PLAYBACK";
	static final String ORDER_REWIND = "com.renlelix.mobile.plugins.nativeutils.action.REWIND";
	static final String ORDER_SKIP = "com.renlelix.mobile.plugins.nativeutils.action.SKIP";
	
	static final int AUDIO_PLAYER_NOTIFICATION_ID = 410;
	
	static final int NOTIFICATION_MODE_PLAYBACK	= 1;
	static final int NOTIFICATION_MODE_ALARM = 2;
}
