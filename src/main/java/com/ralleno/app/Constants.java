/*
 * Gathers, as static final fields, the server endpoints, request templates, timing intervals and
 * integer codes the app reads. The endpoint strings are format templates whose %s, %d and %f slots
 * are filled in order, for example with String.format, before a request is made. The integer codes
 * fall into numeric bands by prefix: SRV_CODE, TRANS_CODE and CODE_POST, plus smaller groups for
 * types and UI modes. Every field is a compile-time constant, so the compiler copies its value
 * into each class that reads it, and editing a value here needs those classes rebuilt too.
 */
package com.ralleno.app;

/**
 * The "unused" token silences IDE warnings for constants with no reader; javac ignores warning
 * names it does not recognize, so this annotation changes no build output.
 */
@SuppressWarnings("unused")
public class Constants {
	//app 信息
	public final static String APP_CLOUD = "http://storage.example";//云服务
	public final static String APP_ID = "YOUR_APP_ID"; //应用的ID
	/**
	 * Every URL_PAGE_ and URL_POST_ template below is concatenated onto this base. The JSON_DATA_
	 * templates spell their host out literally, so changing this value leaves them untouched.
	 */
	public final static String APP_HOST = "http://api.example"; //应用的HOST
	/**
	 * A charset name for encoding and decoding request text; Java charset lookups ignore case, so
	 * this lower-case spelling resolves to UTF-8.
	 */
	public final static String STRING_CODING = "utf-8";
	public final static String APPID_WX = "YOUR_WX_APP_ID"; //微信APPID
	
	/**
	 * This value starts with a slash and has no trailing one, and DIR_SD_APK has both, so root
	 * plus apk joins to "/xche/apk/" with no doubled separator.
	 */
	public final static String DIR_SD_ROOT = "/xche";//应用的主目录
	public final static String DIR_SD_APK = "/apk/"; //软件升级的存放目录名称	

	/**
	 * All three delays are in milliseconds: 5000 is 5 s between message effect changes, and 2000
	 * is 2 s between location fixes.
	 */
	public final static long DELAY_MILLIS_PAINT = 5000; //消息效果切换的时间间隔
	public final static long DELAY_MILLIS_LOCATION = 2000; //定位的时间间隔
	/**
	 * At 30000 ms a trip track gains one sample every 30 s, so an hour of travel yields 3600 / 30
	 * = 120 points; halving the value doubles the point count.
	 */
	public final static long DELAY_MILLIS_TRAVEL = 30000; //行程轨迹的采样时间间隔
	
	//url-json
	//首页
	public final static String JSON_DATA_HOME = "http://api.example/index.php?m=app&c=index&a=index";
	//引导页
	public final static String JSON_DATA_ADV_HOME = "http://api.example/index.php?m=app&c=adv&a=home";
	//行程引导
	public final static String JSON_DATA_ADV_TRVAEL = "http://api.example/index.php?m=app&c=adv&a=home";
	//版本
	public final static String JSON_DATA_UPDATE = "http://api.example/index.php?m=app&c=index&a=update&code=%s";
	//日志
	public final static String JSON_DATA_ONLINE = "http://api.example/index.php?m=app&c=log&a=online&code=%s&bundle=%s&ver=%s";
	//广告
	public final static String JSON_DATA_ADV = "http://api.example/index.php?m=app&c=adv&a=index&type=%d";	
	/**
	 * 得到区域的信息数据网址, 包括省市区三个级别
	 */
	public final static String JSON_DATA_DIST = "http://api.example/index.php?m=app&c=address&a=get_district&id=%s";
	/**
	 * 得到证件类型的信息
	 */
	public final static String JSON_DATA_CLASS = "http://api.example/index.php?m=app&c=license&a=classes";	
	/**
	 * 得到分类的信息
	 */
	public final static String JSON_DATA_TAGS = "http://api.example/index.php?m=app&c=tag&a=tags";	
	/**
	 * 得到推荐的标签列表
	 */
	public final static String JSON_DATA_TAG_RECOMMEND = "http://api.example/index.php?m=app&c=tag&a=recommends";	
	/**
	 * 得到关注标签列表, 行程需要的信息
	 */
	public final static String JSON_DATA_TAG = "http://api.example/index.php?m=app&c=tag&a=index&page=%d&auid=%s";	
	/**
	 * 得到地址列表
	 */
	public final static String JSON_DATA_ADDRESS = "http://api.example/index.php?m=app&c=address&a=index&auid=%s";
	/**
	 * 得到车型定义信息
	 */
	public final static String JSON_DATA_PLATE_PARAMS = "http://api.example/index.php?m=app&c=plate&a=params";
	
	
	//話題
	public final static String JSON_DATA_BLOG = "http://api.example/index.php?m=app&c=blog&a=index&cate=%s&page=%d";
	//保险
	public final static String JSON_DATA_INSURANCE = "http://api.example/index.php?m=app&c=blog&a=index&page=%d";
	//证件信息
	public final static String JSON_DATA_LICENSE = "http://api.example/index.php?m=app&c=license&a=index&auid=%s";
	//车辆信息
	public final static String JSON_DATA_VEHICLE = "http://api.example/index.php?m=app&c=vehicle&a=index&page=%d&auid=%s";
	//车辆简介
	public final static String JSON_DATA_VEHICLE_INTRO = "http://api.example/index.php?m=app&c=vehicle&a=intro&id=%s";
	//我的信息
	public final static String JSON_DATA_MINE = "http://api.example/index.php?m=app&c=user&a=index&auid=%s";
	//全部行程
	public final static String JSON_DATA_TRAVEL_ALL = "http://api.example/index.php?m=app&c=travel&a=index&auid=%s&page=%d";
	//获得token
	public final static String JSON_DATA_TRAVEL_TOKEN = "http://api.example/index.php?m=app&c=travel&a=token&start=%s&auid=%s";
	//获取行程二维码
	public final static String JSON_DATA_TRAVEL_PIN = "http://api.example/index.php?m=app&c=picture&a=pin&tid=%s";
	//行程详情
	public final static String JSON_DATA_TRAVEL = "http://api.example/index.php?m=app&c=travel&a=detail&tid=%s";
	//照片信息
	public final static String JSON_DATA_PICTURE_ALL = "http://api.example/index.php?m=app&c=picture&a=index&auid=%s&page=%d";
	//照片信息
	public final static String JSON_DATA_PICTURES = "http://api.example/index.php?m=app&c=picture&a=photo_list&lat=%f&lng=%f&filter=%s&page=%d";
	//照片
	public final static String JSON_DATA_PICTURE_DETAIL = "http://api.example/index.php?m=app&c=picture&a=detail&id=%s";
	/**
	 * Both %f slots take a float or double, latitude first and longitude second; an int or Integer
	 * argument throws IllegalFormatConversionException. %f prints six decimals using the default
	 * locale, which in some locales writes a comma as the decimal separator.
	 */
	public final static String JSON_DATA_PICTURE_LOC = "http://api.example/index.php?m=app&c=tche&a=test&lat=%f&lng=%f";
	
	/**
	 * This endpoint has no format slots, so it can be requested as is.
	 */
	public final static String JSON_DATA_TOPIC_CATEGORY = "http://api.example/index.php?m=app&c=blog&a=category";
	
	/**
	 * Zone types run 1 to 3 with no zero entry, unlike several groups below that reserve 0 for a
	 * none value.
	 */
	public final static int ZONE_TYPE_REVIEW = 1;//评测区
	public final static int ZONE_TYPE_TECH = 2;//技术区
	public final static int ZONE_TYPE_FORUM = 3;//论坛区
	
	/**
	 * Service codes are banded by leading digit: 10001 to 10023 for account and personal entries,
	 * 20001 to 20005 for the alarm, rescue, insurance and identity entries, and single codes at
	 * 40000, 40001, 40002, 50001, 60001 and 70001.
	 */
	public final static int SRV_CODE_NONE = 0;
	public final static int SRV_CODE_LABEL = 10001;//关注的标签
	public final static int SRV_CODE_SIGNIN = 10002;//登录
	public final static int SRV_CODE_SIGNUP = 10003;//注册
	public final static int SRV_CODE_FORGET = 10004;//忘记密码
	public final static int SRV_CODE_USER = 10005;//个人信息
	public final static int SRV_CODE_TRAVEL = 10006;//我的行程
	public final static int SRV_CODE_ADDRESS = 10007;//地址
	public final static int SRV_CODE_BOX = 10008;//工具箱
	public final static int SRV_CODE_CAPTURE = 10009;//相机
	public final static int SRV_CODE_ALBUM = 10010;
	public final static int SRV_CODE_FACECORP = 10011;
	public final static int SRV_CODE_MESSAGE = 10012;
	public final static int SRV_CODE_FAVORITE = 10013;
	public final static int SRV_CODE_CONSULT = 10014;
	public final static int SRV_CODE_CREDIT = 10015;
	public final static int SRV_CODE_SETTING = 10016;
	public final static int SRV_CODE_LICENSE = 10017;
	/**
	 * The numbering jumps from 10017 to 10020 here, so no service code uses 10018 or 10019.
	 */
	public final static int SRV_CODE_PECCANCY = 10020;
	public final static int SRV_CODE_VEHICLE = 10021;
	public final static int SRV_CODE_POINT = 10022;
	public final static int SRV_CODE_VEDIO = 10023;
	
	
	public final static int SRV_CODE_ALARM = 20001;//提醒
	public final static int SRV_CODE_RESCUE = 20002;//救援
	public final static int SRV_CODE_INSURANCE = 20003;//保险
	public final static int SRV_CODE_IDENTITY = 20004;//证件
	public final static int SRV_CODE_CLASSES = 20005;//证件分类
	
	
	public final static int SRV_CODE_CATE = 40001;//类别
	
	
	public final static int SRV_CODE_DELIVERY = 10008;//传送点
	
	public final static int SRV_CODE_PLATE = 60001;
	
	public final static int SRV_CODE_SALE = 50001;
	
	
	
	/**
	 * At 40000 this code sits just below SRV_CODE_CATE (40001) and SRV_CODE_VISIT (40002), so the
	 * three share the 4xxxx band although they are declared apart.
	 */
	public final static int SRV_CODE_PICTURE = 40000;//照片
	public final static int SRV_CODE_VISIT = 40002;//访问量
	
	public final static int SRV_CODE_TAG = 70001;
	
	/**
	 * Fetch codes are also banded: 1001 to 1006 general, 2000s products, 3000s orders, 4000 cart,
	 * 5000s insurance, plate, vehicle and topic data, 6000s personal data, 7000s trips and
	 * pictures, and 10031 to 10051 adverts, articles and categories.
	 */
	public final static int TRANS_CODE_NONE = 0;
	public final static int TRANS_CODE_ONLINE = 1001;
	public final static int TRANS_CODE_UPAPP = 1002;
	public final static int TRANS_CODE_ADV = 1003;
	public final static int TRANS_CODE_HOME = 1004;
	public final static int TRANS_CODE_CREDIT = 1005;
	public final static int TRANS_CODE_REFRESH = 1006;
	
	public final static int TRANS_CODE_CART_ALL = 4000;
	
	public final static int TRANS_CODE_PRODUCT_ALL = 2000;
	public final static int TRANS_CODE_PRODUCT_SKU = 2001;
	public final static int TRANS_CODE_PRODUCT_SPEC = 2002;
	
	/**
	 * These codes start at 10031, above the highest 1xxxx service code (10023), so none of them
	 * takes the same number as a service code.
	 */
	public final static int TRANS_CODE_ADV_HOME = 10031;//引导页
	public final static int TRANS_CODE_ADV_TRAVEL = 10032;
	
	public final static int TRANS_CODE_ADV_BLOG = 10033;
	
	public final static int TRANS_CODE_ARTICLE_ALL = 10034;
	public final static int TRANS_CODE_ARTICLE_ONE = 10035;
	public final static int TRANS_CODE_CONSULT_ALL = 10036;
	public final static int TRANS_CODE_TOPIC_CATEGORY = 10037;
	/**
	 * Category codes skip from 10037 to 10050, leaving 10038 to 10049 unassigned.
	 */
	public final static int TRANS_CODE_CATE_ROOT = 10050;
	public final static int TRANS_CODE_CATE_CHILD = 10051;
	
	
	
	/**
	 * The per-state codes 3002 to 3005 are consecutive, but ORDER_TYPE gives the same states 1, 4,
	 * 5 and 6. Pay maps 1 to 3002 while delivery maps 4 to 3003, so no fixed offset turns one into
	 * the other.
	 */
	public final static int TRANS_CODE_ORDER_ALL = 3000;
	public final static int TRANS_CODE_ORDER_ONE = 3001;
	public final static int TRANS_CODE_ORDER_PAY = 3002;
	public final static int TRANS_CODE_ORDER_DELIVERY = 3003;
	public final static int TRANS_CODE_ORDER_FINISH = 3004;
	public final static int TRANS_CODE_ORDER_CANCEL = 3005;
	
	public final static int TRANS_CODE_INSURANCE = 5000;
	public final static int TRANS_CODE_VEHICLE = 5002;//车辆
	public final static int TRANS_CODE_VEHICLE_INTRO = 5003;//车辆简介
	public final static int TRANS_CODE_TOPIC = 5004;//话题
	
	/**
	 * Declared after 5002 to 5004, this code fills the gap between 5000 and 5002.
	 */
	public final static int TRANS_CODE_PLATE_PARAMS = 5001;//车牌
	
	public final static int TRANS_CODE_MINE = 6000;
	public final static int TRANS_CODE_MINE_ADDRESS = 6001;
	public final static int TRANS_CODE_DIST = 6002;
	public final static int TRANS_CODE_FAVORITE = 6003;//收藏
	public final static int TRANS_CODE_LICENSE = 6004;
	public final static int TRANS_CODE_CLASS = 6005;
	public final static int TRANS_CODE_TAG = 6006;
	public final static int TRANS_CODE_TAG_RECOMMEND = 6007;
	public final static int TRANS_CODE_ALBUM = 6008;
	
	/**
	 * Picture takes 7002, between the trip token at 7001 and the trip detail at 7003, so the trip
	 * codes are not contiguous.
	 */
	public final static int TRANS_CODE_PICTURE = 7002;
	public final static int TRANS_CODE_TRAVEL_ALL = 7000;
	public final static int TRANS_CODE_TRAVEL_TOKEN = 7001;
	public final static int TRANS_CODE_TRAVEL = 7003;
	public final static int TRANS_CODE_TRAVEL_PIN = 7004;
	
	
	//状态类型
	public final static int PROD_TYPE_NONE = 0; //无
	public final static int PROD_TYPE_SALE = 1; //打折
	public final static int PROD_TYPE_HOT = 2; //热卖
	public final static int PROD_TYPE_NEW = 3; //新品
	public final static int PROD_TYPE_RECMD = 4; //推荐
	
	/**
	 * Order states use 0, 1, 4, 5 and 6; no constant in this group has the value 2 or 3.
	 */
	public final static int ORDER_TYPE_NONE = 0; //无
	public final static int ORDER_TYPE_PAY = 1; //待支付	
	public final static int ORDER_TYPE_DELIVERY = 4; //待收获	
	public final static int ORDER_TYPE_FINISH = 5; //已结算	
	public final static int ORDER_TYPE_CANCEL = 6; //已取消	
	
	
	public static final int BOX_WND_PAGE = 0;
	public static final int BOX_WND_ACT = 1;
	
	public static final int BOX_TYPE_NONE = 0;
	public static final int BOX_TYPE_TRAVEL = 1;
	public static final int BOX_TYPE_SERVICE = 2;
	
	/**
	 * The scan modes are consecutive from 0 to 6, so all seven can index an array of length 7.
	 */
	public static final int SCAN_UI_BROW = 0;//浏览器
	public static final int SCAN_UI_SPEC = 1;//产品规格设置
	public static final int SCAN_UI_TRAC = 2;//物流跟踪
	public static final int SCAN_UI_CTAG = 3;//关注标签
	public static final int SCAN_UI_DRUG = 4;//药品
	public static final int SCAN_UI_LOGI = 5;//物流
	public static final int SCAN_UI_PROD = 6;//供货
	
	/**
	 * Share targets run 0 to 3 without gaps: three WeChat destinations, then saving, so they can
	 * index a four-entry list.
	 */
	public static final int SHARE_CODE_WEIXIN = 0; //分享到微信
	public static final int SHARE_CODE_GROUP = 1; //分享到微信朋友圈
	public static final int SHARE_CODE_FAVORITE = 2; //分享到微信收藏
	public static final int SHARE_CODE_SAVED = 3;//保存
	
	/**
	 * Of the page links, this is the only one that neither uses APP_HOST nor has a format slot.
	 */
	public static final String URL_PAGE_SHARE = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ralleno.xche";
	/**
	 * Page templates join APP_HOST at compile time, and their %s slots are filled in order.
	 * URL_PAGE_PAY, for instance, takes the order_sn value first and the auid value second.
	 */
	public static final String URL_PAGE_TRAVEL = APP_HOST + "/index.php?m=travel&c=mytravel&a=map&token=%s";
	public static final String URL_PAGE_HELP = APP_HOST + "/index.php?m=app&c=index&a=help";
	public static final String URL_PAGE_REFUND = APP_HOST + "/index.php?m=app&c=service&a=index&auid=%s";
	public static final String URL_PAGE_PAY = APP_HOST + "/index.php?m=app&c=order&a=detail&order_sn=%s&auid=%s";
	public static final String URL_PAGE_ARTICLE = APP_HOST + "/index.php?m=app&c=blog&a=detail&id=%s";
	
	
	/**
	 * Like the page templates, these are built on APP_HOST; this one and the signup, signin,
	 * vcode, valid and tag-hits templates have no slot and need no formatting.
	 */
	public static final String URL_POST_ONLINE = APP_HOST + "/index.php?m=app&c=biz&a=token";	
	public static final String URL_POST_SIGNUP = APP_HOST + "/index.php?m=app&c=user&a=signup";
	public static final String URL_POST_SIGNIN = APP_HOST + "/index.php?m=app&c=user&a=signin";
	public static final String URL_POST_VCODE = APP_HOST + "/index.php?m=app&c=user&a=vcode";
	public static final String URL_POST_VALID = APP_HOST + "/index.php?m=app&c=user&a=valid_user";
	public static final String URL_POST_USER = APP_HOST + "/index.php?m=app&c=user&a=edit&auid=%s";
	public static final String URL_POST_FACE = APP_HOST + "/index.php?m=app&c=user&a=face&auid=%s";
	/**
	 * The first slot here is %d, so the type must be passed as an integer before the auid string;
	 * passing it as a String throws IllegalFormatConversionException.
	 */
	public static final String URL_POST_CREDITY = APP_HOST + "/index.php?m=app&c=credit&a=update&type=%d&auid=%s";
	public static final String URL_POST_LICENSE = APP_HOST + "/index.php?m=app&c=license&a=update&auid=%s";
	/**
	 * This template takes two strings in order, auid then key.
	 */
	public static final String URL_POST_FORGET = APP_HOST + "/index.php?m=app&c=user&a=reset_pwd&auid=%s&key=%s";
	public static final String URL_POST_TRAVEL = APP_HOST + "/index.php?m=app&c=travel&a=update&&auid=%s";
	public static final String URL_POST_PHOTO = APP_HOST + "/index.php?m=app&c=picture&a=publish&auid=%s";
	public static final String URL_POST_PICTURE = APP_HOST + "/index.php?m=app&c=picture&a=add&travel=%s&auid=%s";
	public static final String URL_POST_ADDR_ADD = APP_HOST + "/index.php?m=app&c=address&a=add&auid=%s";
	public static final String URL_POST_ADDR_EDIT = APP_HOST + "/index.php?m=app&c=address&a=edit&auid=%s";
	/**
	 * The record id comes first and auid second, the same order that the two-slot picture
	 * templates use.
	 */
	public static final String URL_POST_ADDR_DEL = APP_HOST + "/index.php?m=app&c=address&a=delete&id=%s&auid=%s";
	public static final String URL_POST_ADDR_DEFAULT = APP_HOST + "/index.php?m=app&c=address&a=set_default&auid=%s";
	public static final String URL_POST_VEHICLE = APP_HOST + "/index.php?m=app&c=vehicle&a=edit&auid=%s";
	public static final String URL_POST_VEHICLE_IMAGE = APP_HOST + "/index.php?m=app&c=vehicle&a=picture&auid=%s";
	public static final String URL_POST_TAG = APP_HOST + "/index.php?m=app&c=tag&a=add&auid=%s";
	public static final String URL_POST_TAG_HITS = APP_HOST + "/index.php?m=app&c=tag&a=hits";
	public static final String URL_POST_PICTURE_IMAGE = APP_HOST + "/index.php?m=app&c=picture&a=image&img=%s&auid=%s";
	public static final String URL_POST_PICTURE_UP = APP_HOST + "/index.php?m=app&c=picture&a=updone&id=%s&&auid=%s";
	public static final String URL_POST_PLATE_ADD = APP_HOST + "/index.php?m=app&c=plate&a=add&auid=%s";
	public static final String URL_POST_PLATE_EDIT = APP_HOST + "/index.php?m=app&c=plate&a=edit&auid=%s";
	
	/**
	 * Submission codes run 1001 to 1028, with 1007 unassigned, then 2001 for licenses, 3001 to
	 * 3003 for vehicle, plate and vehicle image, and 4000 to 4002 for pictures.
	 */
	public static final int CODE_POST_NONE = 0;//无
	public static final int CODE_POST_CODE = 1001;//验证码
	public static final int CODE_POST_SIGNUP = 1002;//注册
	public static final int CODE_POST_SIGNIN = 1003;//登录
	public static final int CODE_POST_PHOTO = 1004;//上传照片指令
	/**
	 * This code and CODE_POST_BLOG carry the same comment but distinct values, 1005 and 1006.
	 */
	public static final int CODE_POST_UBLOG = 1005;//上传博文
	public static final int CODE_POST_BLOG = 1006;//上传博文
	public static final int CODE_POST_CART_ADD = 1008;
	public static final int CODE_POST_ORDER = 1009;
	public static final int CODE_POST_FACE = 1010;
	public static final int CODE_POST_USER = 1011;//上传个人信息, 图片除外
	public static final int CODE_POST_ADDR_DEFAULT = 1012;//设置为默认地址
	public static final int CODE_POST_DIST = 1013;//地址
	public static final int CODE_POST_ADDR_ADD = 1014;//增加地址
	public static final int CODE_POST_ADDR_DEL = 1015;//删除地址
	public static final int CODE_POST_COMMENT = 1016;//评论
	public static final int CODE_POST_FAVORITE = 1017;//收藏
	public static final int CODE_POST_IMAGE = 1018;//提交头像到服务端
	public static final int CODE_POST_REFUND = 1019;//退款
	public static final int CODE_POST_CONSULT = 1020;//咨询
	public static final int CODE_POST_CREDIT = 1021;
	public static final int CODE_POST_TREVEL = 1022;//行程
	public static final int CODE_POST_IDENTITY = 1023;//证件信息
	public static final int CODE_POST_TAG = 1024;//标签
	public static final int CODE_POST_TAG_HITS = 1025;//标签收藏
	public static final int CODE_POST_TREVEL_REPORT = 1026;//行程报告
	public static final int CODE_POST_VERIFY = 1027;//邮箱激活
	public static final int CODE_POST_PASSWORD = 1028;//修改密码
	
	public static final int CODE_POST_LICENSE = 2001;
	
	public static final int CODE_POST_VEHICLE = 3001;
	public static final int CODE_POST_PLATE = 3002;
	public static final int CODE_POST_VEHICLE_IMAGE = 3003;
	
	public static final int CODE_POST_PICTURE = 4000;
	public static final int CODE_POST_PICTURE_IMAGE = 4001;
	public static final int CODE_POST_PICTURE_UP = 4002;
	
	//搜索类型
	public final static int SEARCH_CODE_NONE = 0;
	/**
	 * 0 marks no search, 1 marks the "from" end and 2 the "to" end.
	 */
	public final static int SEARCH_CODE_FROM = 1;
	public final static int SEARCH_CODE_TO = 2;
		
	/**
	 * These values are not ordered by reach: 1 (private) is narrower than 2 (friends), so a
	 * greater-than comparison does not mean "more restricted".
	 */
	public final static int PRIV_CODE_NONE = 0; //全部可见
	public final static int PRIV_CODE_PRIVATE = 1; //私密
	public final static int PRIV_CODE_FRIEND = 2; //朋友可见
	
	public static final int PIC_TYPE_NONE = 0;
	public static final int PIC_TYPE_TRAVEL = 1; //行程
	public static final int PIC_TYPE_NAVI = 2;
	
	/**
	 * Advert types jump from 0 to 4, so 1 to 3 belong to none of them. They are ints, the argument
	 * type that the %d slot of JSON_DATA_ADV accepts.
	 */
	public static final int ADV_TYPE_NONE = 0;
	public static final int ADV_TYPE_HOME = 4;
	public static final int ADV_TYPE_EDITOR = 5;
	public static final int ADV_TYPE_BLOG = 6;
	public static final int ADV_TYPE_SCENE = 7;
	
	/**
	 * Credit types run 1 to 5. The identity document takes two of them, 4 for the front side and 5
	 * for the back.
	 */
	public static final int CREDIT_TYPE_NONE = 0; //无
	public static final int CREDIT_TYPE_LICENSE = 1; //资质证件
	public static final int CREDIT_TYPE_CERTIFICATION = 2; //品质认证
	public static final int CREDIT_TYPE_GSP = 3; //GSP认证
	public static final int CREDIT_TYPE_IDENTIFYA = 4; //身份信息正面
	public static final int CREDIT_TYPE_IDENTIFYB = 5; //身份信息反面
	
}
