/*
 * Adapts the callbacks of ApiCaller into typed listeners for the app's screens. Each public method
 * builds any request payload and reads the stored auth token from SettingsProvider where the call
 * needs it. On a zero error code its callback unwraps the DATA_OBJECT member and converts it to
 * Order, News, GeoInfo or plain JSON; on a nonzero code it usually hands the code to
 * MessageProvider.showError. The authentication methods move the user between token verification,
 * LoginActivity and ConfirmAuthenticationActivity. A static timestamp shared by all callers
 * throttles SMS code requests, and the conversion helpers shift order times between local and
 * server time through TimeUtils.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.zenrenix.tmtaxicaller.id0811.ApiCaller.ResultListener;
import ru.zenrenix.tmtaxicaller.id0811.ApiCaller.XmlResultListener;
import ru.zenrenix.tmtaxicaller.id0811.CrewInfo.Car;
import ru.zenrenix.tmtaxicaller.id0811.CrewInfo.Driver;

public class ApiWrapper {
	private static final long SECONDS_PER_MINUTE = 60;
	/**
	 * Three minutes, that is 3 * 60 = 180 seconds, must pass between two SMS code requests.
	 */
	private static final long MIN_SMS_REQUEST_INTERVAL_IN_SECONDS = 3 * SECONDS_PER_MINUTE;
	/**
	 * Static and held only in memory, so it is null whenever the class is freshly loaded, and it
	 * is shared by every caller of startAuth.
	 */
	private static Date mLastSmsRequestTime = null;

	/**
	 * Chooses the next step from stored settings. An empty token with a missing name or phone
	 * opens the login screen. An empty token with both present opens the code confirmation screen.
	 * A stored token is verified by the server, and a rejection shows the error and then opens the
	 * confirmation screen.
	 */
	public static void checkAuth(final Context context) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		String authToken = settingsProvider.getAuthToken();
		if (authToken.equals("")) {
			String userName = settingsProvider.getUserName();
			String phoneNumber = settingsProvider.getPhoneNumber();
			if ((userName.equals("")) || (phoneNumber.equals("")))
				requestAuthInfo(context);
			else
				requestAuthCode(context);
		} else {
			// The callback acts only on failure, so a valid token leaves the current screen as it
			// is.
			ApiCaller.checkAuth(context, authToken, new ResultListener() {
				@Override
				public void onResult(int errorCode, JSONObject data) {
					if (errorCode != 0) {
						MessageProvider.showError(context, errorCode, data);
						requestAuthCode(context);
					}
				}
			});
		}
	}

	private static void requestAuthInfo(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public static void requestAuthCode(Context context) {
		Intent intent = new Intent(context, ConfirmAuthenticationActivity.class);
		context.startActivity(intent);
	}

	public interface GetCrewDataListener {
		public void onResult(JSONArray crewData);
	}

	public static void getCrewGroups(final Context context,
			final GetCrewDataListener getCrewGroupsListener) {
		ApiCaller.getCrewGroups(context, getCrewDataListener(context,
				ApiConst.CREW_GROUPS_ARRAY, getCrewGroupsListener));
	}

	public static void getCrewServices(final Context context,
			final GetCrewDataListener getCrewServicesListener) {
		ApiCaller.getCrewServices(context, getCrewDataListener(context,
				ApiConst.CREW_PROPS_ARRAY, getCrewServicesListener));
	}

	/**
	 * Shared by getCrewGroups and getCrewServices; the only difference is which array is read from
	 * data[DATA_OBJECT]. For groups it is CREW_GROUPS_ARRAY, for services CREW_PROPS_ARRAY. When
	 * either key is missing the exception is only printed and the caller's listener is never
	 * invoked.
	 */
	private static ResultListener getCrewDataListener(final Context context,
			final String dataAttribute,
			final GetCrewDataListener getCrewDataListener) {
		return new ResultListener() {
			@Override
			public void onResult(int errorCode, JSONObject data) {
				if (errorCode == 0) {
					try {
						JSONObject responseData = data.getJSONObject(ApiConst.DATA_OBJECT);
						getCrewDataListener.onResult(responseData
								.getJSONArray(dataAttribute));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else
					MessageProvider.showError(context, errorCode, data);
			}
		};
	}

	public interface CreateOrderListener {
		public void onResult(int orderId);
	}

	/**
	 * On success the caller receives the new order id first, and only then are the sent addresses
	 * added to history. If ORDER_ID_FIELD is missing, getInt throws before either step runs.
	 */
	public static void createNewOrder(final Context context, Order order,
			final CreateOrderListener createOrderListener) {
		// Built before the request so the callback can read back the addresses array exactly as it
		// was sent.
		final JSONObject orderData = convertOrderToJson(order);
		ApiCaller.createOrder(context, getAuthToken(context), orderData,
				new ResultListener() {
					@Override
					public void onResult(int errorCode, JSONObject data) {
						if (errorCode == 0) {
							JSONObject responseData;
							try {
								responseData = data.getJSONObject(ApiConst.DATA_OBJECT);
								createOrderListener.onResult(responseData
										.getInt(ApiConst.ORDER_ID_FIELD));
								ApiWrapper.addAddressesToLastHistory(context,
										orderData.getJSONArray(ApiConst.ADDRESSES_ARRAY));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else
							MessageProvider.showError(context, errorCode, data);
					}
				});
	}

	private static void addAddressesToLastHistory(Context context,
			JSONArray addresses) {
		HistoryProvider historyProvider = new HistoryProvider(context);
		// A broken entry is skipped on its own; the remaining addresses are still added.
		for (int i = 0; i < addresses.length(); i++) {
			try {
				historyProvider.add(addresses.getJSONObject(i).getString(
						ApiConst.ADDRESS_FIELD));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs once, after every address has been passed to add.
		historyProvider.applyUpdates();
	}

	public interface GetOrderListListener {
		void onResult(Order[] orders);

		void onError();
	}

	/**
	 * Every failure reaches onError, but an AUTH_ERROR code shows no message. On success the list
	 * can be null when the response lacks the orders collection.
	 */
	public static void getExistingOrders(final Context context,
			final GetOrderListListener getOrdersListener) {
		ApiCaller.getExistiongOrders(context, getAuthToken(context),
				new ResultListener() {
					@Override
					public void onResult(int errorCode, JSONObject data) {
						if (errorCode == 0) {
							getOrdersListener.onResult(convertOrderListFromJson(
									context, data));
						} else {
							if (errorCode != ApiConst.AUTH_ERROR)
								MessageProvider.showError(context, errorCode,
										data);
							getOrdersListener.onError();
						}
					}
				});
	}

	public interface GetOrderListener {
		void onResult(Order order);

		boolean onError(int errorCode, JSONObject data);
	}

	/**
	 * The caller's onError gets the first chance at a failure: returning true means it handled it
	 * and suppresses the default error message. needProgress is only passed through to ApiCaller.
	 */
	public static void getOrder(final Context context, String orderId,
			boolean needProgress, final GetOrderListener getOrderListener) {
		ApiCaller.getOrder(context, orderId, getAuthToken(context), needProgress,
				new ResultListener() {
					@Override
					public void onResult(int errorCode, JSONObject data) {
						if (errorCode == 0) {
							try {
								JSONObject jsonOrder = data
										.getJSONObject(ApiConst.DATA_OBJECT);
								getOrderListener
										.onResult(convertOrderDetailsFromJson(
												context, jsonOrder));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							if (!getOrderListener.onError(errorCode, data))
								MessageProvider.showError(context, errorCode,
										data);
						}
					}
				});
	}

	public static void sendFeedback(final Context context, String orderId,
			int rating) {
		JSONObject rateInfo = new JSONObject();
		try {
			// Integer.parseInt throws NumberFormatException for a non-numeric id, and only
			// JSONException is caught here.
			rateInfo.put(ApiConst.ORDER_ID_FIELD, Integer.parseInt(orderId));
			rateInfo.put(ApiConst.RATING_PARAM, rating);
			ApiCaller.sendFeedback(context, getAuthToken(context), rateInfo,
					new ResultListener() {
						@Override
						public void onResult(int errorCode, JSONObject data) {
							if (errorCode == 0) {
								MessageProvider.showMesage(context,
										R.string.feedbackSendedInfo);
							} else
								MessageProvider.showError(context, errorCode,
										data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public interface SimpleDataListener {
		void onResult(JSONObject data);
	}

	public interface NewsListener {
		/**
		 * Returning true skips downloading the list for that version; returning false triggers the
		 * second request.
		 */
		boolean onVersion(int version);

		/**
		 * A version of -1 with a null list marks a failed read of either response.
		 */
		void onNews(int version, List<News> list);
	}

	/**
	 * A successful reply with null data calls no listener and shows no message.
	 */
	public static void getOfficeInfo(final Context context,
			final SimpleDataListener dataListener) {
		ApiCaller.getOfficeInfo(context, false, new ResultListener() {
			@Override
			public void onResult(int errorCode, JSONObject data) {
				if (errorCode == 0) {
					if (data != null) {
						try {
							JSONObject responseData = data.getJSONObject(ApiConst.DATA_OBJECT);
							dataListener.onResult(responseData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					MessageProvider.showError(context, errorCode, data);
				}
			}
		});
	}

	/**
	 * Works in two stages. Example: the version request returns 5; onVersion(5) returns false, so
	 * the list is fetched and onNews(5, list) is called. If onVersion(5) returned true, nothing
	 * more happens.
	 */
	public static void getNews(final Context context,
			final NewsListener newsListener) {
		ApiCaller.getNewsVersion(context, false, new ResultListener() {
			@Override
			public void onResult(int errorCode, JSONObject data) {
				if (errorCode == 0) {
					try {
						JSONObject responseData = data.getJSONObject(ApiConst.DATA_OBJECT);
						final int actualVersion = responseData
								.getInt(ApiConst.VERSION_FIELD);
						if (!newsListener.onVersion(actualVersion))
							ApiCaller.getNews(context, false,
									new ResultListener() {
										@Override
										public void onResult(int errorCode,
												JSONObject data) {
											try {
												JSONObject responceData = data
														.getJSONObject(ApiConst.DATA_OBJECT);
												JSONArray news = responceData
														.getJSONArray(ApiConst.NEWS_ARRAY);
												newsListener.onNews(
														actualVersion,
														convertNewsFromJson(news));
											} catch (JSONException e) {
												e.printStackTrace();
												newsListener.onNews(-1, null);
											}
										}
									});
					} catch (JSONException e) {
						e.printStackTrace();
						newsListener.onNews(-1, null);
					}
				} else {
					MessageProvider.showError(context, errorCode, data);
				}
			}
		});
	}

	public interface OrderRejectListener {
		void onResult();
	}

	public static void rejectOrder(final Context context, String orderId,
			final OrderRejectListener resultListener) {
		JSONObject orderInfo = new JSONObject();
		try {
			orderInfo.put(ApiConst.ORDER_ID_FIELD, Integer.parseInt(orderId));
			ApiCaller.rejectOrder(context, getAuthToken(context), orderInfo,
					new ResultListener() {
						@Override
						public void onResult(int errorCode, JSONObject data) {
							if (errorCode == 0) {
								MessageProvider.showMesage(context,
										R.string.orderRejectedInfo);
								resultListener.onResult();
							} else
								MessageProvider.showError(context, errorCode,
										data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public interface AuthListener {
		boolean onSuccess(); // returns true if the success message should not be shown
	}

	public static void startAuth(final Context context,
			final AuthListener resultListener) {
		// When the previous request is too recent, nothing is sent; checkRequestSmsTime has
		// already shown the warning.
		if (checkRequestSmsTime(context)) {
			SettingsProvider settingsProvider = new SettingsProvider(context);
			String phoneNumber = settingsProvider.getPhoneNumber();
			ApiCaller.startAuth(context,
					StringUtils.cleanPhoneNumber(phoneNumber),
					new ResultListener() {
						@Override
						public void onResult(int errorCode, JSONObject data) {
							if (errorCode == 0) {
								// With no listener the success message is always shown; otherwise
								// the listener's true return value hides it.
								boolean needShowMessageOnSuccess = true;
								if (resultListener != null)
									needShowMessageOnSuccess = !resultListener
											.onSuccess();
								if (needShowMessageOnSuccess)
									MessageProvider.showMesage(context,
											R.string.codeRequestedSuccessfully);
							} else
								MessageProvider.showError(context, errorCode,
										data);
						}
					});
			// Recorded as soon as the request is started, not when its reply arrives, so even a
			// failed request starts the three-minute wait.
			mLastSmsRequestTime = new Date();
		}
	}

	/**
	 * Exchanges the SMS code for a token and stores it before notifying the listener. Here the
	 * return value of onSuccess is ignored. A reply missing the token is reported as
	 * NETWORK_ERROR.
	 */
	public static void finishAuth(final Context context, String authCode,
			final AuthListener resultListener) {
		final SettingsProvider settingsProvider = new SettingsProvider(context);
		String phoneNumber = settingsProvider.getPhoneNumber();
		ApiCaller.finishAuth(context,
				StringUtils.cleanPhoneNumber(phoneNumber), authCode,
				new ResultListener() {
					@Override
					public void onResult(int errorCode, JSONObject data) {
						if (errorCode == 0) {
							JSONObject responseData;
							try {
								responseData = data.getJSONObject(ApiConst.DATA_OBJECT);
								String authToken = responseData
										.getString(ApiConst.AUTH_TOKEN_FIELD);
								settingsProvider.setAuthToken(authToken);
								if (resultListener != null)
									resultListener.onSuccess();
							} catch (JSONException e) {
								MessageProvider.showError(context,
										ApiConst.NETWORK_ERROR, data);
							}
						} else
							MessageProvider.showError(context, errorCode, data);
					}
				});
	}

	/**
	 * Returns true on the first request or once 180 seconds have passed. Example: 100 seconds
	 * since the last request gives 180 - 100 = 80, shown as 1 minute and 20 seconds, and returns
	 * false.
	 */
	private static boolean checkRequestSmsTime(Context context) {
		boolean smsAllowed;
		if (mLastSmsRequestTime == null)
			smsAllowed = true;
		else {
			Date currentTime = new Date();
			// Integer division truncates, so 179.9 elapsed seconds count as 179 and the request is
			// still refused.
			long secondsSinceLastRequest = (currentTime.getTime() - mLastSmsRequestTime
					.getTime()) / DateTimeUtils.MSECS_PER_SECOND;
			smsAllowed = secondsSinceLastRequest >= MIN_SMS_REQUEST_INTERVAL_IN_SECONDS;
			if (!smsAllowed) {
				long minutesToNextRequest = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - secondsSinceLastRequest)
						/ SECONDS_PER_MINUTE;
				long secondsToNextRequest = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - secondsSinceLastRequest)
						% SECONDS_PER_MINUTE;
				MessageProvider.showMesage(context,
						R.string.warningSmsTooOften, minutesToNextRequest,
						secondsToNextRequest);
			}
		}
		return smsAllowed;
	}

	/**
	 * A null array gives an empty list. An item with a missing field or an unparsable time is
	 * skipped; the others are kept.
	 */
	public static List<News> convertNewsFromJson(JSONArray news) {
		SimpleDateFormat serverTimeFormatter = new SimpleDateFormat(
				ApiConst.DATE_TIME_FORMAT);
		ArrayList<News> result = new ArrayList<News>();
		if (news != null)
			for (int i = 0; i < news.length(); i++) {
				try {
					JSONObject newsItem = news.getJSONObject(i);
					News n = new News(newsItem.getInt(ApiConst.ID_FIELD),
							newsItem.getString(ApiConst.HEADER_FIELD),
							newsItem.getString(ApiConst.BODY_FIELD),
							serverTimeFormatter.parse(newsItem
									.getString(ApiConst.CREATE_TIME_FIELD)));
					result.add(n);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		return result;
	}

	/**
	 * Uses the same field names and date format as convertNewsFromJson, so a list written here can
	 * be read back by it. A null list gives an empty array.
	 */
	public static JSONArray convertNewsToJson(List<News> news) {
		SimpleDateFormat serverTimeFormatter = new SimpleDateFormat(
				ApiConst.DATE_TIME_FORMAT);
		JSONArray result = new JSONArray();
		if (news != null) {
			for (News n : news) {
				try {
					JSONObject newsItem = new JSONObject();
					newsItem.put(ApiConst.ID_FIELD, n.getId());
					newsItem.put(ApiConst.HEADER_FIELD, n.getHeader());
					newsItem.put(ApiConst.BODY_FIELD, n.getBody());
					newsItem.put(ApiConst.CREATE_TIME_FIELD,
							serverTimeFormatter.format(n.getCreateTime()));
					result.put(newsItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Fields are set only in the constructor and no setters exist.
	 */
	public static class News {
		private int mId;
		private String mHeader;
		private String mBody;
		private Date mCreateTime;

		public News(int id, String header, String body, Date createTime) {
			mId = id;
			mHeader = header;
			mBody = body;
			mCreateTime = createTime;
		}

		public int getId() {
			return mId;
		}

		public String getHeader() {
			return mHeader;
		}

		public String getBody() {
			return mBody;
		}

		public Date getCreateTime() {
			return mCreateTime;
		}
	}

	public interface OfficeInfoListener {
		void onResult(String name, String phone, String site, String email,
				String description, String rates);
	}

	/**
	 * Latitude and longitude stay 0.0 when the geocoder gives no position.
	 */
	public static class GeoInfo {
		private String mDescription;
		private double mLatitude;
		private double mLongitude;

		public GeoInfo(String description, double latitude, double longitude) {
			mDescription = description;
			mLatitude = latitude;
			mLongitude = longitude;
		}

		public String getDescription() {
			return mDescription;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}
	}

	public interface GeoInfoListener {
		void onResult(int errorCode, List<GeoInfo> geoInfo);
	}

	/**
	 * Appends one GeoInfo for each GeoObject node to the list from extractGeoCodes, then reports
	 * error code 0. A null document therefore yields an empty list. When ApiCaller throws
	 * UnsupportedEncodingException, the listener gets code 0 with a null list.
	 */
	public static void geoCode(Context context, String objectToGeoCode,
			final GeoInfoListener geoInfoListener) {
		try {
			ApiCaller.getGeoCode(context, objectToGeoCode,
					new XmlResultListener() {
						@Override
						public void onResult(Document document) {
							List<GeoInfo> resultList = extractGeoCodes(document);
							if (document != null)
								try {
									XPathFactory xfactory = XPathFactory
											.newInstance();
									XPath xpath = xfactory.newXPath();
									// The path is evaluated relative to the root element, so it
									// matches GeoObject elements nested under that root's
									// GeoObjectCollection child.
									NodeList geoObjects = (NodeList) xpath
											.evaluate(
													"GeoObjectCollection/featureMember/GeoObject",
													document.getDocumentElement(),
													XPathConstants.NODESET);
									for (int i = 0; i < geoObjects.getLength(); i++) {
										Node geoObject = geoObjects.item(i);
										// Stays null when the object has no name element.
										String description = null;
										NodeList nameNodes = (NodeList) xpath
												.evaluate("name", geoObject,
														XPathConstants.NODESET);
										if (nameNodes.getLength() > 0)
											description = nameNodes.item(0)
													.getTextContent();
										double latitude = 0.0;
										double longitude = 0.0;
										NodeList posNodes = (NodeList) xpath
												.evaluate("Point/pos",
														geoObject,
														XPathConstants.NODESET);
										if (posNodes.getLength() > 0) {
											String pos = posNodes.item(0)
													.getTextContent();
											// position text is "longitude latitude"
											String[] parts = pos.split("\\ ");
											latitude = Double
													.parseDouble(parts[1]);
											longitude = Double
													.parseDouble(parts[0]);
										}
										GeoInfo geoInfo = new GeoInfo(
												description, latitude,
												longitude);
										resultList.add(geoInfo);
									}
								} catch (XPathExpressionException e) {
									e.printStackTrace();
								}
							geoInfoListener.onResult(0,
									resultList);
						}
					});
		} catch (UnsupportedEncodingException e) {
			geoInfoListener.onResult(0, null);
		}
	}

	/**
	 * Returns a new empty mutable list, which geoCode then fills.
	 */
	protected static List<GeoInfo> extractGeoCodes(Document document) {
		List<GeoInfo> result = new ArrayList<GeoInfo>();
		return result;
	}

	/**
	 * The array has one slot per order, and a slot holds null when that order fails to convert. A
	 * missing collection or orders array makes the whole result null.
	 */
	protected static Order[] convertOrderListFromJson(Context context,
			JSONObject data) {
		try {
			JSONObject orderCollection = data.getJSONObject(ApiConst.DATA_OBJECT);
			JSONArray orders = orderCollection.getJSONArray(ApiConst.ORDERS_ARRAY);
			Order[] result = new Order[orders.length()];
			for (int i = 0; i < orders.length(); i++) {
				result[i] = convertOrderFromJson(context,
						orders.getJSONObject(i));
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The short list form carries only the pickup address, time and id; every other Order field
	 * keeps its default.
	 */
	protected static Order convertOrderFromJson(Context context, JSONObject data) {
		try {
			Order result = new Order(context);
			result.getFrom()
					.setSource(data.getString(ApiConst.FROM_ADDRESS_FIELD));
			SimpleDateFormat serverTimeFormatter = new SimpleDateFormat(
					ApiConst.DATE_TIME_FORMAT);

			// The server time string is parsed and then shifted to local time.
			result.getTime().set(TimeUtils.convertServerTimeToLocal(
					serverTimeFormatter.parse(data.getString(ApiConst.ORDER_TIME_FIELD))));
			result.setId(data.getString(ApiConst.ID_FIELD));
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The first element of the addresses array is taken as the pickup point, and an empty array
	 * makes the whole result null. Crew info is required only in the assigned, at-place and
	 * client-inside states, and statistics only in the finished state. A missing required object
	 * makes the result null.
	 */
	protected static Order convertOrderDetailsFromJson(Context context,
			JSONObject data) {
		try {
			Order result = new Order(context);
			JSONArray addresses = data.getJSONArray(ApiConst.ADDRESSES_ARRAY);
			convertOrderSourceAddressFromJson(result,
					addresses.getJSONObject(0));

			SimpleDateFormat serverTimeFormatter = new SimpleDateFormat(
					ApiConst.DATE_TIME_FORMAT);
			result.getTime().set(TimeUtils.convertServerTimeToLocal(
					serverTimeFormatter.parse(data.getString(ApiConst.ORDER_TIME_FIELD))));
			result.getState().setCode(data.getString(ApiConst.ORDER_STATE_FIELD));
			result.setId(data.getString(ApiConst.ORDER_ID_FIELD));
			if ((result.getState().getCode().equals(ApiConst.CREW_ASSIGNED_ORDER_STATE))
					|| (result.getState().getCode().equals(ApiConst.CREW_AT_PLACE_ORDER_STATE))
					|| (result.getState().getCode().equals(ApiConst.CLIENT_INSIDE_ORDER_STATE)))
				convertCrewInfoFromJson(result,
						data.getJSONObject(ApiConst.CREW_INFO_OBJECT));
			if (result.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE))
				convertOrderStatisticsFromJson(result,
						data.getJSONObject(ApiConst.ORDER_STATISTICS_OBJECT));
			
			return result;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A missing field stops the later setters, but the partly filled Order is still returned.
	 */
	private static void convertOrderSourceAddressFromJson(Order result,
			JSONObject address) {
		Address from = result.getFrom();
		try {
			from.setSource(address.getString(ApiConst.ADDRESS_FIELD));
			from.setLatitude(address.getDouble(ApiConst.LATITUDE_FIELD));
			from.setLongitude(address.getDouble(ApiConst.LONGITUDE_FIELD));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * As with the address, the first missing field leaves the remaining statistics unset.
	 */
	private static void convertOrderStatisticsFromJson(Order result,
			JSONObject bill) {
		OrderStatistics statistics = result.getStatistics();
		try {
			statistics.setTax(bill.getDouble(ApiConst.TAX_FIELD));
			statistics.setTime(bill.getInt(ApiConst.TRIP_TIME_FIELD));
			statistics.setDistance(bill.getInt(ApiConst.TRIP_DISRANCE_FIELD));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id and all four car fields are required: a missing one stops every later step, including
	 * the driver fields. Driver name, phone and crew coordinates are optional and are checked with
	 * has().
	 */
	private static void convertCrewInfoFromJson(Order result, JSONObject data) {
		CrewInfo crewInfo = result.getCrewInfo();
		try {
			crewInfo.setId(data.getInt(ApiConst.CREW_ID_FIELD));
			Car car = crewInfo.getCar();
			car.setColor(data.getString(ApiConst.CAR_COLOR_FIELD));
			car.setMark(data.getString(ApiConst.CAR_MARK_FIELD));
			car.setModel(data.getString(ApiConst.CAR_MODEL_FIELD));
			car.setNumber(data.getString(ApiConst.CAR_NUMBER_FIELD));
			Driver driver = crewInfo.getDriver();
			if (data.has(ApiConst.DRIVER_NAME_FIELD))
				driver.setName(data.getString(ApiConst.DRIVER_NAME_FIELD));
			if (data.has(ApiConst.DRIVER_PHONE_FIELD))
				driver.setPhone(data.getString(ApiConst.DRIVER_PHONE_FIELD));
			if (data.has(ApiConst.LATITUDE_FIELD))
				crewInfo.setLatitude(data.getDouble(ApiConst.LATITUDE_FIELD));
			if (data.has(ApiConst.LONGITUDE_FIELD))
				crewInfo.setLongitude(data.getDouble(ApiConst.LONGITUDE_FIELD));
			// The driver phone is also copied onto the Order itself.
			if (data.has(ApiConst.DRIVER_PHONE_FIELD)) {
				result.setDriverPhone(data.getString(ApiConst.DRIVER_PHONE_FIELD));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The address text comes from toString(), not from a dedicated field.
	 */
	private static JSONObject convertAddressToJson(Address address)
			throws JSONException {
		JSONObject result = new JSONObject();
		result.put(ApiConst.ADDRESS_FIELD, address.toString());
		result.put(ApiConst.LATITUDE_FIELD, address.getLatitude());
		result.put(ApiConst.LONGITUDE_FIELD, address.getLongitude());
		return result;
	}

	/**
	 * Placeholder that keeps the first element of the addresses array in the pickup slot even when
	 * no pickup is set.
	 */
	private static JSONObject getNullAddress() throws JSONException {
		JSONObject result = new JSONObject();
		result.put(ApiConst.ADDRESS_FIELD, "");
		return result;
	}

	/**
	 * Address array order: pickup or placeholder, then each non-null stop in order, then the
	 * destination if set. Example: no pickup, one stop and a destination give [placeholder, stop,
	 * destination]. Crew group and requirements are added only when present. A JSON error leaves a
	 * partly built object, which is still returned.
	 */
	private static JSONObject convertOrderToJson(Order order) {
		JSONObject result = new JSONObject();
		try {
			// The local order time is converted to server time before it is formatted.
			result.put(
					ApiConst.ORDER_TIME_FIELD,
					new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT)
							.format(TimeUtils.convertLocalTimeToServer(order
									.getTime().getValue())));
			// The time is sent even when the flag says the order is for now.
			result.put(ApiConst.ORDER_TIME_IS_NOW_FIELD, order.getTime().isNow());
			JSONArray addresses = new JSONArray();
			if (!order.getFrom().isNull())
				addresses.put(convertAddressToJson(order.getFrom()));
			else
				addresses.put(getNullAddress());
			for (Address a : order.getStopOver().getStops()) {
				if (!a.isNull()) {
					addresses.put(convertAddressToJson(a));
				}
			}
			if (!order.getTo().isNull())
				addresses.put(convertAddressToJson(order.getTo()));
			Integer crewGroupId = order.getOrderedCrewInfo()
					.getCurrentCrewGroupId();
			if (crewGroupId != null)
				result.put(ApiConst.CREW_GROUP_PARAM, crewGroupId);
			JSONArray requirements = new JSONArray();
			convertRequirementstoJson(order.getOrderedCrewInfo()
					.getActiveRequirementIds(), requirements);
			if (requirements.length() > 0)
				result.put(ApiConst.REQUIREMENTS_ARRAY, requirements);
			result.put(ApiConst.ADDRESSES_ARRAY, addresses);
			// The order comment is taken from the pickup address.
			result.put(ApiConst.COMMENT_PARAM, order.getFrom().getComment());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Appends the ids to the caller's array in list order.
	 */
	private static void convertRequirementstoJson(
			List<Integer> activeRequirementIds, JSONArray requirements) {
		for (Integer id : activeRequirementIds) {
			requirements.put(id);
		}
	}

	private static String getAuthToken(Context context) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		return settingsProvider.getAuthToken();
	}

	public interface BooleanListener {
		public void onResult(boolean result);
	}

	/**
	 * An empty token answers false at once without a network call. Otherwise any nonzero error
	 * code means false, and no message is shown.
	 */
	public static void isAuthorized(Context context,
			final BooleanListener resultListener) {
		String authToken = getAuthToken(context);
		if (authToken.length() == 0)
			resultListener.onResult(false);
		else { // если authToken не пустой, выполняем проверку
			ApiCaller.checkAuth(context, authToken, new ResultListener() {
				@Override
				public void onResult(int errorCode, JSONObject data) {
					resultListener.onResult(errorCode == 0);
				}
			});
		}
	}

	public interface ServerTimeListener {
		void onResult(Date time);
	}

	/**
	 * The time is parsed as sent, with no TimeUtils conversion, unlike order times.
	 */
	public static void getServerTime(final Context context,
			final ServerTimeListener resultListener) {
		ApiCaller.getServerTime(context, new ResultListener() {
			@Override
			public void onResult(int errorCode, JSONObject data) {
				if (errorCode == 0) {
					SimpleDateFormat serverTimeFormatter = new SimpleDateFormat(
							ApiConst.DATE_TIME_FORMAT);
					try {
						resultListener.onResult(serverTimeFormatter.parse(data
								.getJSONObject(ApiConst.DATA_OBJECT)
								.getString(ApiConst.SERVER_TIME_FIELD)));
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else
					MessageProvider.showError(context, errorCode, data);
			}
		});
	}

	/**
	 * Passes data[DATA_OBJECT] through as is; a missing object is only printed and the listener is
	 * not called.
	 */
	public static void getOptions(final Context context,
			final SimpleDataListener optionsListener) {
		ApiCaller.getOptions(context, new ResultListener() {
			@Override
			public void onResult(int errorCode, JSONObject data) {
				if (errorCode == 0) {
					try {
						optionsListener.onResult(data.getJSONObject(ApiConst.DATA_OBJECT));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else
					MessageProvider.showError(context, errorCode, data);
			}
		});
	}
}
