package ru.alneria.sdk;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int dgis_cameraBearing = 0x7f04019f;

    public static int dgis_cameraTargetLat = 0x7f0401a0;

    public static int dgis_cameraTargetLng = 0x7f0401a1;

    public static int dgis_cameraTilt = 0x7f0401a2;

    public static int dgis_cameraZoom = 0x7f0401a3;

    public static int dgis_copyrightInsetsSides = 0x7f0401a4;

    public static int dgis_fontIconSizeMultiplier = 0x7f0401a5;

    public static int dgis_pageSize = 0x7f0401a6;

    public static int dgis_renderMode = 0x7f0401a7;

    public static int dgis_searchIconTint = 0x7f0401a8;

    public static int dgis_searchInputActiveTextColor = 0x7f0401a9;

    public static int dgis_searchInputInactiveTextColor = 0x7f0401aa;

    public static int dgis_searchInputTextSize = 0x7f0401ab;

    public static int dgis_searchPrimaryBackgroundColor = 0x7f0401ac;

    public static int dgis_searchResultAddressTextSize = 0x7f0401ad;

    public static int dgis_searchResultDistanceTextSize = 0x7f0401ae;

    public static int dgis_searchResultTitleTextSize = 0x7f0401af;

    public static int dgis_searchSecondaryBackgroundColor = 0x7f0401b0;

    public static int dgis_searchTheme = 0x7f0401b1;

    public static int dgis_searchType = 0x7f0401b2;

    public static int dgis_sortingType = 0x7f0401b3;

    public static int dgis_styleAsset = 0x7f0401b4;

    public static int dgis_suggestorType = 0x7f0401b5;

    public static int dgis_theme = 0x7f0401b6;
  }

  public static final class color {
    private color() {}

    public static int dgis_black_20 = 0x7f0600b9;

    public static int dgis_black_40 = 0x7f0600ba;

    public static int dgis_black_60 = 0x7f0600bb;

    public static int dgis_black_white = 0x7f0600bc;

    public static int dgis_blue = 0x7f0600bd;

    public static int dgis_card = 0x7f0600be;

    public static int dgis_card_action_button_background = 0x7f0600bf;

    public static int dgis_card_bullet_separator = 0x7f0600c0;

    public static int dgis_card_elevated = 0x7f0600c1;

    public static int dgis_card_icon = 0x7f0600c2;

    public static int dgis_card_icon_dimmed = 0x7f0600c3;

    public static int dgis_card_overlay = 0x7f0600c4;

    public static int dgis_card_pressed = 0x7f0600c5;

    public static int dgis_card_text = 0x7f0600c6;

    public static int dgis_card_text_accented = 0x7f0600c7;

    public static int dgis_card_text_dimmed = 0x7f0600c8;

    public static int dgis_edit_text_line = 0x7f0600c9;

    public static int dgis_error = 0x7f0600ca;

    public static int dgis_indoor_mark = 0x7f0600cb;

    public static int dgis_map_control_background = 0x7f0600cc;

    public static int dgis_map_control_background_normal = 0x7f0600cd;

    public static int dgis_map_control_background_pressed = 0x7f0600ce;

    public static int dgis_map_control_background_transparent = 0x7f0600cf;

    public static int dgis_map_control_foreground = 0x7f0600d0;

    public static int dgis_map_control_foreground_disabled = 0x7f0600d1;

    public static int dgis_map_control_foreground_normal = 0x7f0600d2;

    public static int dgis_map_control_overlay = 0x7f0600d3;

    public static int dgis_map_control_text = 0x7f0600d4;

    public static int dgis_map_control_text_accented = 0x7f0600d5;

    public static int dgis_on_secondary = 0x7f0600d6;

    public static int dgis_on_secondary_dimmed = 0x7f0600d7;

    public static int dgis_primary = 0x7f0600d8;

    public static int dgis_secondary = 0x7f0600d9;

    public static int dgis_traffic_green = 0x7f0600da;

    public static int dgis_traffic_red = 0x7f0600db;

    public static int dgis_traffic_yellow = 0x7f0600dc;

    public static int dgis_white_20 = 0x7f0600dd;
  }

  public static final class drawable {
    private drawable() {}

    public static int dgis_add_road_event_lane_background = 0x7f0800f0;

    public static int dgis_background_rounded_8dp = 0x7f0800f1;

    public static int dgis_card_handle = 0x7f0800f2;

    public static int dgis_compass = 0x7f0800f3;

    public static int dgis_empty_horizontal_divider_16dp = 0x7f0800f4;

    public static int dgis_first_subway_car = 0x7f0800f5;

    public static int dgis_follow_direction = 0x7f0800f6;

    public static int dgis_ic_2gis = 0x7f0800f7;

    public static int dgis_ic_check = 0x7f0800f8;

    public static int dgis_ic_close = 0x7f0800f9;

    public static int dgis_ic_dislike = 0x7f0800fa;

    public static int dgis_ic_done = 0x7f0800fb;

    public static int dgis_ic_like = 0x7f0800fc;

    public static int dgis_ic_photo = 0x7f0800fd;

    public static int dgis_ic_road_event_marker_accident = 0x7f0800fe;

    public static int dgis_ic_road_event_marker_camera = 0x7f0800ff;

    public static int dgis_ic_road_event_marker_comment = 0x7f080100;

    public static int dgis_ic_road_event_marker_other = 0x7f080101;

    public static int dgis_ic_road_event_marker_restriction = 0x7f080102;

    public static int dgis_ic_road_event_marker_works = 0x7f080103;

    public static int dgis_ic_road_event_type_accident = 0x7f080104;

    public static int dgis_ic_road_event_type_camera = 0x7f080105;

    public static int dgis_ic_road_event_type_comment = 0x7f080106;

    public static int dgis_ic_road_event_type_other = 0x7f080107;

    public static int dgis_ic_road_event_type_restriction = 0x7f080108;

    public static int dgis_ic_road_event_type_works = 0x7f080109;

    public static int dgis_ic_search = 0x7f08010a;

    public static int dgis_ic_urbi = 0x7f08010b;

    public static int dgis_indoor_control_background = 0x7f08010c;

    public static int dgis_indoor_control_fade = 0x7f08010d;

    public static int dgis_indoor_control_mark = 0x7f08010e;

    public static int dgis_my_location = 0x7f08010f;

    public static int dgis_round_button_background = 0x7f080110;

    public static int dgis_route_event_action_count_background = 0x7f080111;

    public static int dgis_route_event_action_divider = 0x7f080112;

    public static int dgis_search_cancel_ic = 0x7f080113;

    public static int dgis_search_input_background = 0x7f080114;

    public static int dgis_subway_car = 0x7f080115;

    public static int dgis_traffic_circle = 0x7f080116;

    public static int dgis_traffic_icon = 0x7f080117;

    public static int dgis_traffic_loading_indicator = 0x7f080118;

    public static int dgis_zoom_in = 0x7f080119;

    public static int dgis_zoom_out = 0x7f08011a;
  }

  public static final class layout {
    private layout() {}

    public static int dgis_add_road_event_button = 0x7f0c0062;

    public static int dgis_add_road_event_card = 0x7f0c0063;

    public static int dgis_add_road_event_lane = 0x7f0c0064;

    public static int dgis_add_road_event_marker = 0x7f0c0065;

    public static int dgis_compass_control = 0x7f0c0066;

    public static int dgis_copyright_layout = 0x7f0c0067;

    public static int dgis_indoor_control = 0x7f0c0068;

    public static int dgis_indoor_control_level = 0x7f0c0069;

    public static int dgis_my_location_control = 0x7f0c006a;

    public static int dgis_road_event_action_button = 0x7f0c006b;

    public static int dgis_road_event_card = 0x7f0c006c;

    public static int dgis_search_and_suggest_layout = 0x7f0c006d;

    public static int dgis_search_input_control = 0x7f0c006e;

    public static int dgis_suggest_or_search_item_ltr = 0x7f0c006f;

    public static int dgis_suggest_or_search_item_rtl = 0x7f0c0070;

    public static int dgis_traffic_control = 0x7f0c0071;

    public static int dgis_zoom_control = 0x7f0c0072;
  }

  public static final class string {
    private string() {}

    public static int dgis_clean_search_query_icon_description = 0x7f100179;

    public static int dgis_close_search = 0x7f10017a;

    public static int dgis_formatted_km = 0x7f10017b;

    public static int dgis_just_now = 0x7f10017c;

    public static int dgis_remove_road_event = 0x7f10017d;

    public static int dgis_road_event_comment = 0x7f10017e;

    public static int dgis_road_event_from = 0x7f10017f;

    public static int dgis_road_event_type_accident = 0x7f100180;

    public static int dgis_road_event_type_camera = 0x7f100181;

    public static int dgis_road_event_type_comment = 0x7f100182;

    public static int dgis_road_event_type_other = 0x7f100183;

    public static int dgis_road_event_type_restriction = 0x7f100184;

    public static int dgis_road_event_type_works = 0x7f100185;

    public static int dgis_road_event_until = 0x7f100186;

    public static int dgis_route_event_left_lane = 0x7f100187;

    public static int dgis_route_event_middle_lane = 0x7f100188;

    public static int dgis_route_event_right_lane = 0x7f100189;

    public static int dgis_search_icon_description = 0x7f10018a;

    public static int dgis_select_road_event_lane = 0x7f10018b;

    public static int dgis_send_road_event = 0x7f10018c;
  }

  public static final class style {
    private style() {}

    public static int DGisTheme_Search = 0x7f110126;

    public static int DGisTheme_Search_Auto = 0x7f110127;

    public static int DGisTheme_Search_Dark = 0x7f110128;

    public static int DGisTheme_Search_Light = 0x7f110129;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] DGisMapView = {
      0x7f04019f, 0x7f0401a0, 0x7f0401a1, 0x7f0401a2, 0x7f0401a3, 0x7f0401a4, 0x7f0401a5,
      0x7f0401a7, 0x7f0401b4, 0x7f0401b6
    };

    public static int DGisMapView_dgis_cameraBearing = 0;

    public static int DGisMapView_dgis_cameraTargetLat = 1;

    public static int DGisMapView_dgis_cameraTargetLng = 2;

    public static int DGisMapView_dgis_cameraTilt = 3;

    public static int DGisMapView_dgis_cameraZoom = 4;

    public static int DGisMapView_dgis_copyrightInsetsSides = 5;

    public static int DGisMapView_dgis_fontIconSizeMultiplier = 6;

    public static int DGisMapView_dgis_renderMode = 7;

    public static int DGisMapView_dgis_styleAsset = 8;

    public static int DGisMapView_dgis_theme = 9;

    public static int[] DGisSearchLayout = {
      0x7f0401a6, 0x7f0401b2, 0x7f0401b3, 0x7f0401b5
    };

    public static int DGisSearchLayout_dgis_pageSize = 0;

    public static int DGisSearchLayout_dgis_searchType = 1;

    public static int DGisSearchLayout_dgis_sortingType = 2;

    public static int DGisSearchLayout_dgis_suggestorType = 3;

    public static int[] DGisThemeSearch = {
      0x7f0401a8, 0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401ac, 0x7f0401ad, 0x7f0401ae,
      0x7f0401af, 0x7f0401b0
    };

    public static int DGisThemeSearch_dgis_searchIconTint = 0;

    public static int DGisThemeSearch_dgis_searchInputActiveTextColor = 1;

    public static int DGisThemeSearch_dgis_searchInputInactiveTextColor = 2;

    public static int DGisThemeSearch_dgis_searchInputTextSize = 3;

    public static int DGisThemeSearch_dgis_searchPrimaryBackgroundColor = 4;

    public static int DGisThemeSearch_dgis_searchResultAddressTextSize = 5;

    public static int DGisThemeSearch_dgis_searchResultDistanceTextSize = 6;

    public static int DGisThemeSearch_dgis_searchResultTitleTextSize = 7;

    public static int DGisThemeSearch_dgis_searchSecondaryBackgroundColor = 8;

    public static int[] DGisThemeSearchEntryPoint = {
      0x7f0401b1
    };

    public static int DGisThemeSearchEntryPoint_dgis_searchTheme = 0;
  }

  public static final class id {
    private id() {}

    public static int cancelButtonImageView = 0x7f090180;

    public static int dgisAddRoadEventButton = 0x7f090271;

    public static int dgisAddRoadEventCardDescription = 0x7f090272;

    public static int dgisAddRoadEventCardEventLane0 = 0x7f090273;

    public static int dgisAddRoadEventCardEventLane1 = 0x7f090274;

    public static int dgisAddRoadEventCardEventLane2 = 0x7f090275;

    public static int dgisAddRoadEventCardEventTypeText = 0x7f090276;

    public static int dgisAddRoadEventCardEventTypesContainer = 0x7f090277;

    public static int dgisAddRoadEventCardLaneText = 0x7f090278;

    public static int dgisAddRoadEventCardLanesContainer = 0x7f090279;

    public static int dgisAddRoadEventCardSpacer = 0x7f09027a;

    public static int dgisAddRoadEventMarker = 0x7f09027b;

    public static int dgisIndoorControl = 0x7f09027c;

    public static int dgisIndoorControlBottomFade = 0x7f09027d;

    public static int dgisIndoorControlLevelMark = 0x7f09027e;

    public static int dgisIndoorControlLevelTextView = 0x7f09027f;

    public static int dgisIndoorControlLevelsContainer = 0x7f090280;

    public static int dgisIndoorControlScrollView = 0x7f090281;

    public static int dgisIndoorControlTopFade = 0x7f090282;

    public static int dgisRoadEventActionCount = 0x7f090283;

    public static int dgisRoadEventActionIcon = 0x7f090284;

    public static int dgisRoadEventActionName = 0x7f090285;

    public static int dgisRoadEventCardActions = 0x7f090286;

    public static int dgisRoadEventCardDescription = 0x7f090287;

    public static int dgisRoadEventCardLanes = 0x7f090288;

    public static int dgisRoadEventCardName = 0x7f090289;

    public static int dgisRoadEventCardPhotoBackground = 0x7f09028a;

    public static int dgisRoadEventCardSchedule = 0x7f09028b;

    public static int dgisRoadEventCardTexts = 0x7f09028c;

    public static int dgisRoadEventCardTimestampAndUser = 0x7f09028d;

    public static int dgisRoadEventPhoto = 0x7f09028e;

    public static int dgisRoadEventPhotoIcon = 0x7f09028f;

    public static int dgisTrafficControl = 0x7f090290;

    public static int dgisTrafficControlButton = 0x7f090291;

    public static int dgisTrafficControlCircle = 0x7f090292;

    public static int dgisTrafficControlLoadingIndicator = 0x7f090293;

    public static int dgisTrafficControlText = 0x7f090294;

    public static int dgis_compass = 0x7f090295;

    public static int dgis_my_location = 0x7f090296;

    public static int dgis_search_close_button = 0x7f090297;

    public static int dgis_search_input_view = 0x7f090298;

    public static int dgis_search_loading_indicator = 0x7f090299;

    public static int dgis_search_results_view = 0x7f09029a;

    public static int dgis_zoom_in = 0x7f09029b;

    public static int dgis_zoom_out = 0x7f09029c;

    public static int distance = 0x7f0902a7;

    public static int general = 0x7f090386;

    public static int itemAddressView = 0x7f0903e3;

    public static int itemDistanceView = 0x7f0903e4;

    public static int itemTitleView = 0x7f0903e5;

    public static int ivLogo = 0x7f090404;

    public static int llTextHolder = 0x7f090437;

    public static int online = 0x7f0904f5;

    public static int rating = 0x7f09061a;

    public static int relevance = 0x7f090626;

    public static int route_endpoint = 0x7f09064f;

    public static int searchEditText = 0x7f090665;

    public static int searchIconImageView = 0x7f090666;

    public static int surface = 0x7f090700;

    public static int texture = 0x7f09075a;

    public static int tvApi = 0x7f0907a6;
  }
}
