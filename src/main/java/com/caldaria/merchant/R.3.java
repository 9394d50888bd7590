package com.caldaria.merchant;

public final class R {

    public static final class string {

        private string() {}

        public static int ss_subscription_protocol = 2131824687;

        public static int ss_trial_badge = 2131824688;

        public static int ssd_conflict_detail = 2131824689;

        public static int ssd_conflicts = 2131824690;

        public static int ssd_current_device = 2131824691;

        public static int ssd_device_vs = 2131824692;

        public static int ssd_title = 2131824693;

        public static int staff_add = 2131824694;

        public static int staff_apply_time = 2131824695;

        public static int staff_approval_title = 2131824696;

        public static int staff_approve = 2131824697;

        public static int staff_cancel = 2131824698;

        public static int staff_change_role = 2131824699;

        public static int staff_change_role_title = 2131824700;

        public static int staff_code_copied = 2131824701;

        public static int staff_confirm_approve = 2131824702;

        public static int staff_confirm_change = 2131824703;

        public static int staff_confirm_remove = 2131824704;

        public static int staff_copy = 2131824705;

        public static int staff_copy_code = 2131824706;

        public static int staff_create_shop = 2131824707;

        public static int staff_current = 2131824708;

        public static int staff_current_role = 2131824709;

        public static int staff_invite_code = 2131824710;

        public static int staff_invite_copied = 2131824711;

        public static int staff_invite_empty_hint = 2131824712;

        public static int staff_invite_expired = 2131824713;

        public static int staff_invite_hint = 2131824714;

        public static int staff_invite_valid = 2131824715;

        public static int staff_management = 2131824716;

        public static int staff_me = 2131824717;

        public static int staff_member_count = 2131824718;

        public static int staff_name = 2131824719;

        public static int staff_name_hint = 2131824720;

        public static int staff_new_pending = 2131824721;

        public static int staff_no_phone = 2131824722;

        public static int staff_no_staff = 2131824723;

        public static int staff_no_staff_empty = 2131824724;

        public static int staff_notice = 2131824725;

        public static int staff_notice_detail = 2131824726;

        public static int staff_owner_label = 2131824727;

        public static int staff_pass = 2131824728;

        public static int staff_pending_count = 2131824729;

        public static int staff_pending_title = 2131824730;

        public static int staff_phone = 2131824731;

        public static int staff_phone_hint = 2131824732;

        public static int staff_reason = 2131824733;

        public static int staff_reason_hint = 2131824734;

        public static int staff_reject = 2131824735;

        public static int staff_remove = 2131824736;

        public static int staff_remove_confirm = 2131824737;

        public static int staff_remove_title = 2131824738;

        public static int staff_remove_warning = 2131824739;

        public static int staff_request_change = 2131824740;

        public static int staff_request_change_title = 2131824741;

        public static int staff_role_delivery = 2131824742;

        public static int staff_role_manager = 2131824743;

        public static int staff_role_owner = 2131824744;

        public static int staff_role_staff = 2131824745;

        public static int staff_select_new_role = 2131824746;

        public static int staff_select_new_role_colon = 2131824747;

        public static int staff_select_role = 2131824748;

        public static int staff_setup_desc = 2131824749;

        public static int staff_setup_title = 2131824750;

        public static int staff_shop_name = 2131824751;

        public static int staff_shop_name_hint = 2131824752;

        public static int staff_status_active = 2131824753;

        public static int staff_status_pending = 2131824754;

        public static int staff_submit = 2131824755;

        public static int staff_tab_change_info = 2131824756;

        public static int staff_tab_change_role = 2131824757;

        public static int staff_team_title = 2131824758;

        public static int staff_title = 2131824759;

        public static int staff_user_id_hint = 2131824760;

        public static int stats_above_avg = 2131824761;

        public static int stats_above_industry = 2131824762;

        public static int stats_active_products = 2131824763;

        public static int stats_avg_order = 2131824764;

        public static int stats_best_store = 2131824765;

        public static int stats_category_dist = 2131824766;

        public static int stats_completion_rate = 2131824767;

        public static int stats_customer_insights = 2131824768;

        public static int stats_daily_sales = 2131824769;

        public static int stats_hot_products = 2131824770;

        public static int stats_items_count = 2131824771;

        public static int stats_monthly_sales = 2131824772;

        public static int stats_new_customers = 2131824773;

        public static int stats_orders = 2131824774;

        public static int stats_overview = 2131824775;

        public static int stats_period_month = 2131824776;

        public static int stats_period_quarter = 2131824777;

        public static int stats_period_week = 2131824778;

        public static int stats_period_year = 2131824779;

        public static int stats_product_count = 2131824780;

        public static int stats_repurchase_rate = 2131824781;

        public static int stats_sales_amount = 2131824782;

        public static int stats_sales_label = 2131824783;

        public static int stats_sales_overview = 2131824784;

        public static int stats_sales_trend = 2131824785;

        public static int stats_title = 2131824786;

        public static int stats_top_customers = 2131824787;

        public static int stats_top_products = 2131824788;

        public static int stats_total_customers = 2131824789;

        public static int stats_total_orders = 2131824790;

        public static int stats_total_revenue = 2131824791;

        public static int stats_yearly_sales = 2131824792;

        public static int stats_yoy = 2131824793;

        public static int stock_add_product = 2131824795;

        public static int stock_alert = 2131824796;

        public static int stock_alert_title = 2131824797;

        public static int stock_all_categories = 2131824798;

        public static int stock_app_backup = 2131824799;

        public static int stock_app_backup_done = 2131824800;

        public static int stock_backup_fail = 2131824801;

        public static int stock_backup_hint = 2131824802;

        public static int stock_backup_restore = 2131824803;

        public static int stock_backup_saved = 2131824804;

        public static int stock_category_label = 2131824805;

        public static int stock_count = 2131824806;

        public static int stock_critical = 2131824807;

        public static int stock_current = 2131824808;

        public static int stock_delete_failed = 2131824809;

        public static int stock_deleted = 2131824810;

        public static int stock_export_error = 2131824811;

        public static int stock_export_excel = 2131824812;

        public static int stock_export_fail = 2131824813;

        public static int stock_export_open_fail = 2131824814;

        public static int stock_export_success = 2131824815;

        public static int stock_import_error = 2131824816;

        public static int stock_import_excel = 2131824817;

        public static int stock_import_fail = 2131824818;

        public static int stock_import_open_fail = 2131824819;

        public static int stock_import_success = 2131824820;

        public static int stock_in = 2131824821;

        public static int stock_in_production_date_or_lot = 2131824822;

        public static int stock_in_production_date_or_lot_hint = 2131824823;

        public static int stock_in_supplier_phone = 2131824824;

        public static int stock_in_supplier_phone_hint = 2131824825;

        public static int stock_in_supplier_required = 2131824826;

        public static int stock_in_unit_weight_required = 2131824827;

        public static int stock_in_unit_weight_required_generic = 2131824828;

        public static int stock_in_whole_unit_required = 2131824829;

        public static int stock_in_whole_unit_required_generic = 2131824830;

        public static int stock_info_label = 2131824831;

        public static int stock_low_stock = 2131824832;

        public static int stock_negative_error = 2131824833;

        public static int stock_no_products = 2131824834;

        public static int stock_order_backup = 2131824835;

        public static int stock_order_backup_done = 2131824836;

        public static int stock_out = 2131824837;

        public static int stock_out_of_stock = 2131824838;

        public static int stock_product_backup = 2131824839;

        public static int stock_product_backup_done = 2131824840;

        public static int stock_product_manage = 2131824841;

        public static int stock_quantity_label = 2131824842;

        public static int stock_record_reverse = 2131824843;

        public static int stock_record_reverse_prompt = 2131824844;

        public static int stock_record_reversed = 2131824845;

        public static int stock_restore_app = 2131824846;

        public static int stock_restore_backup = 2131824847;

        public static int stock_restore_order = 2131824848;

        public static int stock_restore_product = 2131824849;

        public static int stock_restore_type = 2131824850;

        public static int stock_search_hint = 2131824851;

        public static int stock_search_product = 2131824852;

        public static int stock_sufficient = 2131824853;

        public static int stock_total_products = 2131824854;

        public static int sub_apply_failed = 2131824855;

        public static int sub_apply_submitted = 2131824856;

        public static int sub_best_value = 2131824857;

        public static int sub_creating_order = 2131824858;

        public static int sub_current = 2131824859;

        public static int sub_expire_today = 2131824860;

        public static int sub_expired_renew = 2131824861;

        public static int sub_free = 2131824862;

        public static int sub_lifetime = 2131824863;

        public static int sub_limited_offer = 2131824864;

        public static int sub_manage = 2131824865;

        public static int sub_need_review = 2131824866;

        public static int sub_no_activity = 2131824867;

        public static int sub_notice = 2131824868;

        public static int sub_order_no = 2131824869;

        public static int sub_original_price = 2131824870;

        public static int sub_pay_failed = 2131824871;

        public static int sub_pay_success = 2131824872;

        public static int sub_progress = 2131824873;

        public static int sub_qr_loading = 2131824874;

        public static int sub_recommended = 2131824875;

        public static int sub_redesign_annual_unlimited = 2131824876;

        public static int sub_redesign_cannot_downgrade = 2131824877;

        public static int sub_redesign_choose_five_year = 2131824878;

        public static int sub_redesign_collapse = 2131824879;

        public static int sub_redesign_current_plan = 2131824880;

        public static int sub_redesign_data_assurance = 2131824881;

        public static int sub_redesign_downgrade_disabled = 2131824882;

        public static int sub_redesign_expand = 2131824883;

        public static int sub_redesign_featured_current = 2131824884;

        public static int sub_redesign_featured_label = 2131824885;

        public static int sub_redesign_intro_body = 2131824886;

        public static int sub_redesign_intro_title = 2131824887;

        public static int sub_redesign_inventory_body = 2131824888;

        public static int sub_redesign_inventory_title = 2131824889;

        public static int sub_redesign_more_plans = 2131824890;

        public static int sub_redesign_more_prices = 2131824891;

        public static int sub_redesign_plan_annual_unlimited = 2131824892;

        public static int sub_redesign_quote_unavailable = 2131824893;

        public static int sub_redesign_receivable_body = 2131824894;

        public static int sub_redesign_receivable_title = 2131824895;

        public static int sub_redesign_rules_invoice = 2131824896;

        public static int sub_redesign_slogan = 2131824897;

        public static int sub_redesign_sync_body = 2131824898;

        public static int sub_redesign_sync_title = 2131824899;

        public static int sub_redesign_trial_carry = 2131824900;

        public static int sub_redesign_view_quote = 2131824901;

        public static int sub_remaining_days = 2131824902;

        public static int sub_renew_upgrade = 2131824903;

        public static int sub_scan_qr = 2131824904;

        public static int sub_select_payment = 2131824905;

        public static int sub_select_plan = 2131824906;

        public static int sub_shop_id_failed = 2131824907;

        public static int sub_subscribe_now = 2131824908;

        public static int sub_subscribe_unlock = 2131824909;

        public static int sub_token_failed = 2131824910;

        public static int sub_trial = 2131824911;

        public static int sub_trial_activate_failed = 2131824912;

        public static int sub_trial_processing = 2131824913;

        public static int sub_trial_seven_action = 2131824914;

        public static int sub_trial_seven_activated = 2131824915;

        public static int sub_trial_seven_body = 2131824916;

        public static int sub_trial_seven_title = 2131824917;

        public static int sub_trial_subscription_active = 2131824918;

        public static int sub_upgrade = 2131824919;

        public static int sub_upgrade_diff = 2131824920;

        public static int sub_waiting_payment = 2131824921;

        public static int sub_wechat_amount_due = 2131824922;

        public static int sub_wechat_annual_average = 2131824923;

        public static int sub_wechat_cancelled = 2131824924;

        public static int sub_wechat_confirming = 2131824925;

        public static int sub_wechat_developing = 2131824926;

        public static int sub_wechat_included_services = 2131824927;

        public static int sub_wechat_not_available = 2131824928;

        public static int sub_wechat_order_details = 2131824929;

        public static int sub_wechat_original_price = 2131824930;

        public static int sub_wechat_pay_exact_amount = 2131824931;

        public static int sub_wechat_payment_failed = 2131824932;

        public static int sub_wechat_plan_discount = 2131824933;

        public static int sub_wechat_plan_name = 2131824934;

        public static int sub_wechat_plan_price = 2131824935;

        public static int sub_wechat_result_pending = 2131824936;

        public static int sub_wechat_secure_pay = 2131824937;

        public static int sub_wechat_service_period = 2131824938;

        public static int sub_wechat_upgrade_credit = 2131824939;

        public static int subcategory_acaricide = 2131824940;

        public static int subcategory_fungicide = 2131824941;

        public static int subcategory_growth_regulator = 2131824942;

        public static int subcategory_herbicide = 2131824943;

        public static int subcategory_insecticide = 2131824944;

        public static int subcategory_nutrient = 2131824945;

        public static int subscription_annual_period = 2131824946;

        public static int subscription_basic = 2131824947;

        public static int subscription_current_plan = 2131824948;

        public static int subscription_days_remaining = 2131824949;

        public static int subscription_enterprise = 2131824950;

        public static int subscription_expired = 2131824951;

        public static int subscription_features = 2131824952;

        public static int subscription_first_year_offer = 2131824953;

        public static int subscription_free_trial = 2131824954;

        public static int subscription_pay_now = 2131824955;

        public static int subscription_price = 2131824956;

        public static int subscription_pro = 2131824957;

        public static int subscription_reminder_data_safe = 2131824958;

        public static int subscription_reminder_days_badge = 2131824959;

        public static int subscription_reminder_early_message = 2131824960;

        public static int subscription_reminder_expired_badge = 2131824961;

        public static int subscription_reminder_expired_message = 2131824962;

        public static int subscription_reminder_expired_title = 2131824963;

        public static int subscription_reminder_expiry_date = 2131824964;

        public static int subscription_reminder_later = 2131824965;

        public static int subscription_reminder_soon_badge = 2131824966;

        public static int subscription_reminder_soon_title = 2131824967;

        public static int subscription_reminder_today_title = 2131824968;

        public static int subscription_reminder_urgent_message = 2131824969;

        public static int subscription_reminder_view_plans = 2131824970;

        public static int subscription_renew = 2131824971;

        public static int subscription_title = 2131824972;

        public static int subscription_upgrade = 2131824973;

        public static int subscription_valid_until = 2131824974;

        public static int subscription_yearly_standard = 2131824975;

        public static int subtotal_format = 2131824976;

        public static int success = 2131824977;

        public static int supplier_optional = 2131824978;

        public static int supplier_select_or_enter = 2131824979;

        public static int take_photo = 2131824982;

        public static int total = 2131824986;

        public static int unable_to_load_product_retry = 2131824987;

        public static int unit_kg = 2131824988;

        public static int unit_price_format = 2131824989;

        public static int unit_price_label = 2131824990;

        public static int update_product = 2131824991;

        public static int upload_product_image_hint = 2131824992;

        public static int vehicle_action_failed = 2131825000;

        public static int vehicle_add = 2131825001;

        public static int vehicle_created = 2131825002;

        public static int vehicle_default = 2131825003;

        public static int vehicle_default_updated = 2131825004;

        public static int vehicle_delete_message = 2131825005;

        public static int vehicle_delete_title = 2131825006;

        public static int vehicle_deleted = 2131825007;

        public static int vehicle_delivery_vehicle = 2131825008;

        public static int vehicle_driver = 2131825009;

        public static int vehicle_driver_phone = 2131825010;

        public static int vehicle_edit = 2131825011;

        public static int vehicle_empty = 2131825012;

        public static int vehicle_empty_hint = 2131825013;

        public static int vehicle_load_failed = 2131825014;

        public static int vehicle_management = 2131825015;

        public static int vehicle_management_subtitle = 2131825016;

        public static int vehicle_name = 2131825017;

        public static int vehicle_no_driver = 2131825018;

        public static int vehicle_not_selected = 2131825019;

        public static int vehicle_number_format = 2131825020;

        public static int vehicle_optional_hint = 2131825021;

        public static int vehicle_plate_required = 2131825022;

        public static int vehicle_remark = 2131825023;

        public static int vehicle_set_default = 2131825024;

        public static int vehicle_updated = 2131825025;

        public static int vivo_coupon_action = 2131825026;

        public static int vivo_coupon_body = 2131825027;

        public static int vivo_coupon_title = 2131825028;

        public static int vivo_push_app_id = 2131825029;

        public static int vivo_push_app_key = 2131825030;

        public static int warehouse_action_failed = 2131825031;

        public static int warehouse_actual_stock = 2131825032;

        public static int warehouse_address_not_set = 2131825033;

        public static int warehouse_address_optional = 2131825034;

        public static int warehouse_all = 2131825035;

        public static int warehouse_available = 2131825036;

        public static int warehouse_available_stock = 2131825037;

        public static int warehouse_batch_negative_message = 2131825038;

        public static int warehouse_batch_negative_title = 2131825039;

        public static int warehouse_batch_reserve_hint = 2131825040;

        public static int warehouse_before_after = 2131825041;

        public static int warehouse_before_pair = 2131825042;

        public static int warehouse_cancel = 2131825043;

        public static int warehouse_choose_outbound = 2131825044;

        public static int warehouse_choose_outbound_required = 2131825045;

        public static int warehouse_close = 2131825046;

        public static int warehouse_confirm_after = 2131825047;

        public static int warehouse_confirm_continue = 2131825048;

        public static int warehouse_confirm_delete = 2131825049;

        public static int warehouse_confirm_disable = 2131825050;

        public static int warehouse_confirm_transfer = 2131825051;

        public static int warehouse_count_short = 2131825052;

        public static int warehouse_create = 2131825053;

        public static int warehouse_created = 2131825054;

        public static int warehouse_default = 2131825055;

        public static int warehouse_default_transfer_reason = 2131825056;

        public static int warehouse_delete = 2131825057;

        public static int warehouse_delete_message = 2131825058;

        public static int warehouse_delete_title = 2131825059;

        public static int warehouse_deleted_success = 2131825060;

        public static int warehouse_disable = 2131825061;

        public static int warehouse_disable_message = 2131825062;

        public static int warehouse_disable_title = 2131825063;

        public static int warehouse_disabled = 2131825064;

        public static int warehouse_disabled_success = 2131825065;

        public static int warehouse_distribution_hint = 2131825066;

        public static int warehouse_drag_sort = 2131825067;

        public static int warehouse_edit = 2131825068;

        public static int warehouse_edit_hint = 2131825069;

        public static int warehouse_edit_title = 2131825070;

        public static int warehouse_enabled_summary = 2131825071;

        public static int warehouse_from_required = 2131825072;

        public static int warehouse_insufficient = 2131825073;

        public static int warehouse_inventory_scope = 2131825074;

        public static int warehouse_label = 2131825075;

        public static int warehouse_load_failed = 2131825076;

        public static int warehouse_main = 2131825077;

        public static int warehouse_main_short = 2131825078;

        public static int warehouse_management = 2131825079;

        public static int warehouse_management_hint = 2131825080;

        public static int warehouse_metric_actual = 2131825081;

        public static int warehouse_metric_available = 2131825082;

        public static int warehouse_metric_reserved = 2131825083;

        public static int warehouse_name_required = 2131825084;

        public static int warehouse_negative_outbound_message = 2131825085;

        public static int warehouse_negative_outbound_title = 2131825086;

        public static int warehouse_negative_transfer_message = 2131825087;

        public static int warehouse_negative_transfer_title = 2131825088;

        public static int warehouse_note_optional = 2131825089;

        public static int warehouse_order_updated = 2131825090;

        public static int warehouse_outbound = 2131825091;

        public static int warehouse_outbound_warehouse = 2131825092;

        public static int warehouse_pending_available = 2131825093;

        public static int warehouse_required = 2131825094;

        public static int warehouse_reserved_stock = 2131825095;

        public static int warehouse_return_check = 2131825096;

        public static int warehouse_return_modify = 2131825097;

        public static int warehouse_save = 2131825098;

        public static int warehouse_select = 2131825099;

        public static int warehouse_select_operation_reason = 2131825100;

        public static int warehouse_selected = 2131825101;

        public static int warehouse_set_main = 2131825102;

        public static int warehouse_set_main_success = 2131825103;

        public static int warehouse_still_outbound = 2131825104;

        public static int warehouse_still_transfer = 2131825105;

        public static int warehouse_stock_distribution = 2131825106;

        public static int warehouse_stock_with_unit = 2131825107;

        public static int warehouse_to_required = 2131825108;

        public static int warehouse_transfer = 2131825109;

        public static int warehouse_transfer_after_pair = 2131825110;

        public static int warehouse_transfer_failed = 2131825111;

        public static int warehouse_transfer_from = 2131825112;

        public static int warehouse_transfer_hint = 2131825113;

        public static int warehouse_transfer_product = 2131825114;

        public static int warehouse_transfer_product_unit = 2131825115;

        public static int warehouse_transfer_quantity_preview = 2131825116;

        public static int warehouse_transfer_quantity_required = 2131825117;

        public static int warehouse_transfer_reason = 2131825118;

        public static int warehouse_transfer_route = 2131825119;

        public static int warehouse_transfer_stock_change = 2131825120;

        public static int warehouse_transfer_to = 2131825121;

        public static int warehouse_updated = 2131825122;

        public static int yes = 2131825123;

        public static int yuan = 2131825124;

        public static int ziv_error = 2131825125;

        public static int ziv_file_corrupted = 2131825126;

        public static int ziv_load_failed = 2131825127;

        public static int ziv_save = 2131825128;

        public static int ziv_share = 2131825129;
    }

    public static final class style {

        private style() {}

        public static int Theme_CaldaRia = 2131886606;
        public static int Theme_J3 = 2131886635;
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
        public static int locales_config = 0x7f140003;
        public static int network_security_config = 0x7f140004;

        private xml() {}
    }
}
