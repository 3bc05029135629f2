/*
 * Turns SplashID server JSON into User objects through two independent entry points that share
 * only the key constants. parseRecordsReceived takes an already parsed payload and decrypts each
 * type and record field with a decryptor built from the caller's password. It then fills the
 * user's type and record lists. parserServerResponse parses a raw response string and copies
 * whichever top-level keys are present onto a fresh User, decrypting sender emails and record
 * titles of received-record entries with the fixed SplashIDEncryptorUtil key. Most keys are
 * optional: a missing key leaves the matching User property untouched, and many per-key failures
 * are printed and skipped rather than thrown.
 */
package com.branovik.android.splashid.networkhandler;

import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.entities.User.BackUp;
import com.branovik.android.splashid.entities.User.ReceivedRecInfo;
import com.branovik.android.splashid.errorhandler.SplashIDException;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes care of all parsings of JSON data (SplashIDRecord, SplashIDType)
 * 
 */
public class ParserManager {

	/**
	 * Keys read from each entry of the arrReceivedRecords array in parserServerResponse.
	 */
	private static final String SENDER_EMAIL = "strSenderEmail";
	private static final String RECEIVED_REC_TIME = "strReceivedTime";
	private static final String NUM_OF_REC = "intNumRecords";
	private static final String REFERENCE_ID = "intReferenceId";
	private static final String RECORD_TITLES = "strRecordsTitle";

	/**
	 * 
	 * Get back and parse JSONObject to a User object that will hold all relative data
	 * 
	 * @param mJsonObject contains the JSON response from server
	 * @param mDecrypPassword to decrypt the records received
	 * @return User Object
	 */
	public User parseRecordsReceived(JSONObject mJsonObject, String mDecrypPassword) {
		SplashCryptor mCryptor;
		ArrayList<SplashIDType> mTypeList = null;
		ArrayList<SplashIDRecord> mRecordList = null;
		JSONArray mJsonArray = null;
		// The User is created before the try so it is returned even when parsing stops partway. A
		// JSON or Base64 failure below leaves it with whatever status and error message were
		// already set, and with no record or type lists.
		User mUser = new User();
		try {

			SplashIDType mSplashIDType = null;
			SplashIDRecord mSplashIDRecord = null;

			// Status and error are copied before the early return so they reach the caller even
			// when the payload carries no records.
			if (mJsonObject.has("intStatus")) {
				mUser.setStatus(mJsonObject.getInt("intStatus"));
			}

			if (mJsonObject.has("strErrorMsg")) {
				mUser.setErrMsg(mJsonObject.getString("strErrorMsg"));
			}

			// Without arrRecordDetails the cryptor is never built, and the record and type lists
			// are left unset.
			if (!mJsonObject.has("arrRecordDetails")) {
				return mUser;
			}

			mJsonObject = mJsonObject.getJSONObject("arrRecordDetails");
			// One decryptor, keyed from the caller's password, serves every type field and record
			// field decrypted below.
			mCryptor = SplashBlowfishCryptor.createRecordDecryptor(mDecrypPassword);

			mRecordList = new ArrayList<SplashIDRecord>();
			mTypeList = new ArrayList<SplashIDType>();

			if (mJsonObject.has("arrEncTypes")) {
				mJsonArray = mJsonObject.getJSONArray("arrEncTypes");

				JSONObject mJsonRecord;
				for (int i = 0; i < mJsonArray.length(); i++) {
					mJsonRecord = mJsonArray.getJSONObject(i);
					mSplashIDType = new SplashIDType();
					// Ten slots, one per FIELDn key, at index n minus one: FIELD3 lands in index
					// 2, and any absent field stays null.
					String[] mValuesArray = new String[10];
					if (mJsonRecord.has("FIELD1")) {
						// Each value is Base64 text whose decoding is itself Base64 text, so it is
						// decoded twice before decryption. A decoder failure on any field jumps to
						// the outer catch and abandons all remaining types and records.
						mValuesArray[0] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD1"))));
					}
					if (mJsonRecord.has("FIELD2")) {
						mValuesArray[1] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD2"))));
					}
					if (mJsonRecord.has("FIELD3")) {
						mValuesArray[2] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD3"))));
					}
					if (mJsonRecord.has("FIELD4")) {
						mValuesArray[3] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD4"))));
					}
					if (mJsonRecord.has("FIELD5")) {
						mValuesArray[4] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD5"))));
					}
					if (mJsonRecord.has("FIELD6")) {
						mValuesArray[5] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD6"))));
					}
					if (mJsonRecord.has("FIELD7")) {
						mValuesArray[6] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD7"))));
					}
					if (mJsonRecord.has("FIELD8")) {
						mValuesArray[7] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD8"))));
					}
					if (mJsonRecord.has("FIELD9")) {
						mValuesArray[8] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD9"))));
					}
					if (mJsonRecord.has("FIELD10")) {
						mValuesArray[9] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("FIELD10"))));
					}
					if (mJsonRecord.has("NAME")) {
						mSplashIDType.setName(mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("NAME")))));
					}
          // Mask and icon id are decrypted strings parsed as integers. Any failure, including a
          // non-numeric result, is swallowed, so the type keeps whatever mask or icon it had by
          // default.
          if (mJsonRecord.has("MASK")) {
            try {
            	mSplashIDType.setMask(Integer.parseInt(mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("MASK"))))));
            } catch (Exception e) {
            }
          }
          if (mJsonRecord.has("ICONID")) {
            try {
            	mSplashIDType.setIdIcon(Integer.parseInt(mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("ICONID"))))));
            } catch (Exception e) {
            }
          }

          // Unlike the other keys, TYPE_UID is Base64 decoded only once and read as UTF-8 text
          // with no decryption. Records below store the same encoding through setTypeID.
          if(mJsonRecord.has("TYPE_UID")) {
						try {
							// The UnsupportedEncodingException branch cannot run here, since every
							// Java platform must support UTF-8.
							mSplashIDType.setUid(new String(Base64.decode(mJsonRecord.getString("TYPE_UID")), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

          mSplashIDType.setFields(mValuesArray);
					mTypeList.add(mSplashIDType);
				}
			}
      // Records are read after types, but neither loop depends on the other's results.
      if (mJsonObject.has("arrEncRecords")) {
        mJsonArray = mJsonObject.getJSONArray("arrEncRecords");
        for (int i = 0; i < mJsonArray.length(); i++) {
          mSplashIDRecord = new SplashIDRecord();
          // Same layout as the type fields: VALUEn goes to index n minus one, and values that are
          // missing stay null.
          String[] mValuesArray = new String[10];

          JSONObject mJsonRecord = mJsonArray.getJSONObject(i);

          if (mJsonRecord.has("VALUE1")) {
            mValuesArray[0] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE1"))));
          }
          if (mJsonRecord.has("VALUE2")) {
            mValuesArray[1] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE2"))));
          }
          if (mJsonRecord.has("VALUE3")) {
            mValuesArray[2] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE3"))));
          }
          if (mJsonRecord.has("VALUE4")) {
            mValuesArray[3] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE4"))));
          }
          if (mJsonRecord.has("VALUE5")) {
            mValuesArray[4] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE5"))));
          }
          if (mJsonRecord.has("VALUE6")) {
            mValuesArray[5] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE6"))));
          }
          if (mJsonRecord.has("VALUE7")) {
            mValuesArray[6] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE7"))));
          }
          if (mJsonRecord.has("VALUE8")) {
            mValuesArray[7] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE8"))));
          }
          if (mJsonRecord.has("VALUE9")) {
            mValuesArray[8] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE9"))));
          }
          if (mJsonRecord.has("VALUE10")) {
            mValuesArray[9] = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("VALUE10"))));
          }
					if(mJsonRecord.has("TYPE_UID")) {
						try {
							mSplashIDRecord.setTypeID(new String(Base64.decode(mJsonRecord.getString("TYPE_UID")), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

          // Notes use the same double decoding and decryption as the values, and stay unset when
          // absent.
          if (mJsonRecord.has("NOTES")) {
            String notes = mCryptor.decryptString(Base64.decode(Base64.decode(mJsonRecord.getString("NOTES"))));
            mSplashIDRecord.setNotes(notes);
          }
          mSplashIDRecord.setValues(mValuesArray);
          mRecordList.add(mSplashIDRecord);
        }
      }
      // Lists are attached only after both loops finish. If a section is absent, its list is set
      // empty rather than null.
      mUser.setRecordsList(mRecordList);
      mUser.setTypesList(mTypeList);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Base64DecoderException e) {
      e.printStackTrace();
    }
    return mUser;
  }

  /**
   * Parse the JSON response from SplashID server.
   * @param mResponseString JSON object from SplashID server
   * @return User object which contains the parsed response
   * @throws SplashIDException
   */
  public User parserServerResponse(String mResponseString) throws SplashIDException {

    JSONObject mJsonObject;

    User mUser = new User();
    // A null response yields null rather than an empty User, so callers must handle both outcomes.
    if (mResponseString == null) {
      return null;
    }

    try {
      // Malformed JSON ends in the outer catch as a SplashIDException. So does any unguarded
      // getString or getInt below that throws, and the partly filled User is then discarded.
      mJsonObject = new JSONObject(mResponseString);
      
      
		if (mJsonObject.has("auth")) {
			try {
				mUser.setAuth(mJsonObject.getInt("auth"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

      
      if (mJsonObject.has("arrReceivedRecords")) {
    	  JSONArray mJsonReceivedRec;
    	  JSONObject mJsonReceivedRecObject;
    	  
    	  try {
    		  // Each array entry becomes one ReceivedRecInfo, added even when none of its keys are
    		  // present. A JSON failure fetching the array or one of its entries drops the whole
    		  // list.
    		  mJsonReceivedRec = mJsonObject.getJSONArray("arrReceivedRecords");
        	  ArrayList<ReceivedRecInfo> recievedRecdInfoList = new ArrayList<User.ReceivedRecInfo>();
        	  SplashCryptor cryptor;
        	  
        	  for (int i = 0; i < mJsonReceivedRec.length(); i++) {
        		  ReceivedRecInfo receivedRecInfo = new ReceivedRecInfo();
        		  mJsonReceivedRecObject = mJsonReceivedRec.getJSONObject(i);

        		  if (mJsonReceivedRecObject.has(SENDER_EMAIL)) {
        			  try {
        				  // Sender email is Base64 decoded only once, unlike record fields, and is
        				  // decrypted with the fixed app key rather than a user password. A fresh
        				  // cryptor is built for every entry that has an email.
        				  cryptor = new SplashBlowfishCryptor().initWithPlainTextPassword(SplashIDEncryptorUtil.ENCRYPTION_KEY);
        				  try {
        					  String mEmailEncrypted = mJsonReceivedRecObject.getString(SENDER_EMAIL);
        					  byte emailDecoded[] = mEmailEncrypted.getBytes();
        					  byte[] strBase64Decoded = Base64.decode(emailDecoded);
        					  String email = cryptor.decryptString(strBase64Decoded);

        					  receivedRecInfo.setmEmailAddress(email);
        				  } catch (Base64DecoderException e1) {
        					  e1.printStackTrace();
        				  }
        			  }catch (JSONException e) {
        				  e.printStackTrace();
        			  }

        		  }

        		  // Counts and reference ids are read as plain integers. Each failure is printed
        		  // and skipped independently of the entry's other keys.
        		  if (mJsonReceivedRecObject.has(NUM_OF_REC)) {
        			  try {
        				  receivedRecInfo.setmNumOfRec(mJsonReceivedRecObject.getInt(NUM_OF_REC));
        			  } catch (JSONException e) {
        				  e.printStackTrace();
        			  }
        		  }

        		  if (mJsonReceivedRecObject.has(RECEIVED_REC_TIME)) {
        			  try {
        				  // Server time is read as UTC in yyyy-MM-dd HH:mm:ss form. It is
        				  // re-printed in the device's default time zone as short month name, day,
        				  // comma, year and time, with a trailing space. Text that does not match
        				  // keeps the raw server string instead.
        				  SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        				  formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        				  String dateInString = mJsonReceivedRecObject.getString(RECEIVED_REC_TIME);
        				  Date date = formatter.parse(dateInString);
        				  SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss ");
        				  receivedRecInfo.setmReceivedTime(sdf.format(date));
        			  } catch (JSONException e) {
        				  e.printStackTrace();
        			  } catch (ParseException e) {
        				  // fall back to the raw server value
        				  receivedRecInfo.setmReceivedTime(mJsonReceivedRecObject.getString(RECEIVED_REC_TIME));
        				  e.printStackTrace();
        			  }
        		  }

        		  if (mJsonReceivedRecObject.has(REFERENCE_ID)) {
        			  try {
        				  receivedRecInfo.setmRefId(mJsonReceivedRecObject.getInt(REFERENCE_ID));
        			  } catch (JSONException e) {
        				  e.printStackTrace();
        			  }
        		  }

        		  // Titles arrive as one encrypted string joined by :-:, so decrypting and
        		  // splitting yields the list. For example Bank:-:Mail becomes two titles. Split
        		  // drops trailing empty pieces, so a string ending in the separator adds no empty
        		  // title.
        		  if (mJsonReceivedRecObject.has(RECORD_TITLES)) {
        			  cryptor = new SplashBlowfishCryptor().initWithPlainTextPassword(SplashIDEncryptorUtil.ENCRYPTION_KEY);
        			  try {
        				  String strBase64EncodedData = mJsonReceivedRecObject.getString(RECORD_TITLES);
        				  byte[] strBase64Decoded = Base64.decode(strBase64EncodedData);
        				  String nonEncryptedTextTemp = cryptor.decryptString(strBase64Decoded);
        				  final String str = ":-:";
        				  String[] listArray = nonEncryptedTextTemp.split(str);
        				  ArrayList<String> recordtitle = new ArrayList<String>();

        				  for(int j = 0; j< listArray.length; j++){
        					  recordtitle.add(listArray[j]);
        				  }

        				  receivedRecInfo.setmRecTitles(recordtitle);
        			  } catch (JSONException e) {
        				  e.printStackTrace();
        			  } catch (Base64DecoderException e1) {
        				  e1.printStackTrace();
        			  }
        		  }

        		  recievedRecdInfoList.add(receivedRecInfo);
        	  }
        	  mUser.setmReceivedRecInfo(recievedRecdInfoList);
    	  } catch (JSONException e) {
    		e.printStackTrace();
    	  }

      }
      
      
      // Status can be written three times: by intStatus here, then by status, then by bool2Factor.
      // The last of these present in the response wins.
      if (mJsonObject.has("intStatus")) {
		try {
			mUser.setStatus(mJsonObject.getInt("intStatus"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
      // A failing getString like this one is not caught locally, so it turns the whole response
      // into a SplashIDException.
      if (mJsonObject.has("strRecurlyAccCode")) {
        mUser.setStrRecurlyAccCode(mJsonObject.getString("strRecurlyAccCode"));
      }
      
      if (mJsonObject.has("syncMethod")) {
			try {
				mUser.setSyncMethod(mJsonObject.getInt("syncMethod"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

      // strErrorMsg, read further down, overwrites this message when both keys are present.
      if (mJsonObject.has("errMsg")) {
        mUser.setErrMsg(mJsonObject.getString("errMsg"));
      }

      if (mJsonObject.has("resetPassword")) {
        mUser.setResetPwd(mJsonObject.getInt("resetPassword"));
      }
      if (mJsonObject.has("trialDays")) {
        mUser.setTrialDays(mJsonObject.getString("trialDays"));
      }
      if (mJsonObject.has("trialDaysRemaining")) {
        mUser.setTrialDaysRemaining(mJsonObject.getString("trialDaysRemaining"));
      }
      
      if (mJsonObject.has("passwordTime")) {
        mUser.setPasswordTime(mJsonObject.getString("passwordTime"));
      }

      if (mJsonObject.has("isUpgrade")) {
        mUser.setIsUpgrade(mJsonObject.getString("isUpgrade"));
      }
      if (mJsonObject.has("isWiFiAppPurchase")) {
				try {
					// An empty string maps to 0. Otherwise getInt accepts a number or a numeric
					// string, and anything else falls to the catch, which also stores 0.
					int isWiFiAppPurchase = mJsonObject.getString("isWiFiAppPurchase").isEmpty() ? 0 :mJsonObject.getInt("isWiFiAppPurchase");
					mUser.setIsWiFiAppPurchase(isWiFiAppPurchase);
				}catch (Exception e) {
					mUser.setIsWiFiAppPurchase(0);
					e.printStackTrace();
				}
			}
      
		if (mJsonObject.has("isNoSyncAppPurchase")) {
			try {
				int isNoSyncAppPurchase = mJsonObject.getString("isNoSyncAppPurchase").isEmpty() ? 0 : mJsonObject.getInt("isNoSyncAppPurchase");
				mUser.setIsNoSyncAppPurchase(isNoSyncAppPurchase);
			} catch (Exception e) {
				mUser.setIsNoSyncAppPurchase(0);
				e.printStackTrace();
			}
		}
      
	  if (mJsonObject.has("isCloudSubscribed")) {
		  mUser.setIsCloudSubscribed(mJsonObject.getString("isCloudSubscribed"));
	  }
	  
	  if (mJsonObject.has("isOptOut")) {
			mUser.setIsOptOut(mJsonObject.getString("isOptOut"));
	  }

	  if (mJsonObject.has("isLifetime")) {
			mUser.setIsLifeTime(mJsonObject.getString("isLifetime"));
	  }
	  
	  if (mJsonObject.has("uuid")) {
			mUser.setUuid(mJsonObject.getString("uuid"));
	  }

	  if (mJsonObject.has("strNewEmailId")) {
			mUser.setStrNewEmailId(mJsonObject.getString("strNewEmailId"));
	  }
      
	  // Guarded like auth: a value that is not an integer is printed and leaves the setting unset.
	  if (mJsonObject.has("int2Factor")) {
			try {
				mUser.setInt2Factor(mJsonObject.getInt("int2Factor"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	  
	if (mJsonObject.has("createTS")) {
			try {
				mUser.setCreatedAt(mJsonObject.getString("createTS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
      
	if(mJsonObject.has("intReceivedRecords")) {
		try {
			mUser.setIntReceivedRecords(mJsonObject.getInt("intReceivedRecords"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	if(mJsonObject.has("intReceivedRecordsTime")) {
		try {
			// Read as a long, unlike the integer counters around it.
			mUser.setIntReceivedRecordsTime(mJsonObject.getLong("intReceivedRecordsTime"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	  if (mJsonObject.has("vl")) {
		mUser.setVl(mJsonObject.getString("vl"));
	  }
	  
      if (mJsonObject.has("save")) {
		try {
			mUser.setSave(mJsonObject.getInt("save"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }
      
      // Overrides any value stored from intStatus above.
      if (mJsonObject.has("status")) {
		try {
			mUser.setStatus(mJsonObject.getInt("status"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }

	  if (mJsonObject.has("regPlatform")) {
		  try {
			  mUser.setmRegPlatform(mJsonObject.getString("regPlatform"));
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
	  }

	  if (mJsonObject.has("isShieldSubscribed")) {
		  try {
			  // Only the exact string 1 counts as subscribed; any other value, including true or
			  // 0, gives false.
			  mUser.setmIsShieldSubscribed(mJsonObject.getString("isShieldSubscribed").equals("1"));
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
	  }

	  if (mJsonObject.has("subEndTS")) {
		  try {
			  mUser.setEndDate(mJsonObject.getString("subEndTS"));
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
	  }


      if (mJsonObject.has("proPlan")) {
		try {
			String planTemp = "";
			// The raw value is kept as the actual plan, while a lowercased copy chooses the
			// display label.
			if (mJsonObject.getString("proPlan") != null) {
                planTemp = mJsonObject.getString("proPlan").toLowerCase();
            }
            String tempPlan = "";
			if (mJsonObject.getString("proPlan") != null) {
                tempPlan = mJsonObject.getString("proPlan");
            }
            mUser.setActualPlan(tempPlan);

			// Checks run in order, so monthly_pro lowercased starts with m and becomes Monthly
			// before later rules are tried. FR lowercases to fr and matches exactly, giving
			// Upgrade to Pro. Anything unmatched, including an empty string, also gets Upgrade to
			// Pro.
			if (planTemp.startsWith("m")) {
                planTemp = "Monthly";
            }else if (planTemp.startsWith("y")) {
                planTemp = "Yearly";
            }else if (planTemp.startsWith("u")) {
                planTemp = "Upgrade";
            }else if (planTemp.equalsIgnoreCase("fr")) {
                planTemp = "Upgrade to Pro";
            }else if (planTemp.startsWith("l")) {
                planTemp = "Lifetime";
            }else {
                planTemp = "Upgrade to Pro";
            }
			mUser.setUserPlan(planTemp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	  }
      
      // Runs after intStatus and status, so its 1 or 0 replaces either of them.
      if (mJsonObject.has("bool2Factor")) {
		  try {
			// 2FA related details
			mUser.setStatus(mJsonObject.getString("bool2Factor").equals("1") ? 1 : 0);
		  } catch (JSONException e) {
				e.printStackTrace();
		  }
	  }
      
      if (mJsonObject.has("int2FactorUid")) {
		  try {
			// The id arrives as a string and is parsed to a long. An unparsable value leaves the
			// reference id unset without failing the response.
			mUser.setM2FactorRefId( Long.parseLong( mJsonObject.getString("int2FactorUid")  )  );
		  } catch (JSONException e) {
			e.printStackTrace();
		  } catch (NumberFormatException e) {
			  e.printStackTrace();
		  }
	   }
      
      // Runs after errMsg, so this message takes precedence when both exist.
      if (mJsonObject.has("strErrorMsg")) {
		  try {
			mUser.setErrMsg(mJsonObject.getString("strErrorMsg"));
		  } catch (JSONException e) {
			e.printStackTrace();
		  }
	   }

      if (mJsonObject.has("strPwdHint")) {
		try {
			mUser.setHint(mJsonObject.getString("strPwdHint"));
		} catch (Exception e) {
			e.printStackTrace();
		}
      }
      // Values under r, c, t and m arrive as strings and go to the record, category, type and
      // months counts. Each bad value is skipped on its own.
      if (mJsonObject.has("r")) {
		try {
			mUser.setRecordCount(Integer.parseInt(mJsonObject.getString("r")));
		} catch (Exception e) {
			e.printStackTrace();
		}
      }
      if (mJsonObject.has("c")) {
		try {
			mUser.setCategoryCount(Integer.parseInt(mJsonObject.getString("c")));
		} catch (Exception e) {
			e.printStackTrace();
		}
      }
      if (mJsonObject.has("t")) {
		try {
			mUser.setTypeCount(Integer.parseInt(mJsonObject.getString("t")));
		} catch (Exception e) {
			e.printStackTrace();
		}
      }
      if (mJsonObject.has("m")) {
		try {
			mUser.setMonthsCount(Integer.parseInt(mJsonObject.getString("m")));
		} catch (Exception e) {
			e.printStackTrace();
		}
      }
      // Each key of the h object is appended to months and its value, parsed as an integer, to
      // recValues. Both lists are stored even when reading stops partway, in which case they may
      // be empty.
      if (mJsonObject.has("h")) {
        ArrayList<String> months = new ArrayList<String>();
        ArrayList<Integer> recValues = new ArrayList<Integer>();
        Iterator iter;
        try {
			JSONObject tempObj = mJsonObject.getJSONObject("h");
			iter = tempObj.keys();
			while (iter.hasNext()) {
			  String key = (String)iter.next();
			  String value = (String)tempObj.getString(key);
			  months.add(key);
			  try {
				recValues.add(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mUser.setmRecCount(recValues);
		mUser.setmMonths(months);

      }

	  if (mJsonObject.has("bkupList")) {
		  // Fixed five slots for keys 0 to 4. Missing keys leave null slots, and any higher key is
		  // ignored.
		  BackUp[] mBackUpList = new BackUp[5];
		  try {
			  JSONObject listObj = mJsonObject.getJSONObject("bkupList");
			  if (listObj.has("0")) {
				  // BackUp is an inner class of User, so it needs the enclosing instance mUser to
				  // be created. Fields absent from the entry stay unset.
				  BackUp mBackUp0 = mUser.new BackUp();
				  JSONObject mBackUpObject1 = listObj.getJSONObject("0");
				  if (mBackUpObject1.has("fid")) {
					  mBackUp0.backupId = mBackUpObject1.getString("fid");
				  }

				  if (mBackUpObject1.has("ts")) {
					  mBackUp0.timeStamp = mBackUpObject1.getString("ts");
				  }

				  if (mBackUpObject1.has("recs")) {
					  mBackUp0.recNum = mBackUpObject1.getString("recs");
				  }

				  mBackUpList[0] = mBackUp0;
			  }
			  if (listObj.has("1")) {
				  BackUp mBackUp0 = mUser.new BackUp();
				  JSONObject mBackUpObject1 = listObj.getJSONObject("1");
				  if (mBackUpObject1.has("fid")) {
					  mBackUp0.backupId = mBackUpObject1.getString("fid");
				  }

				  if (mBackUpObject1.has("ts")) {
					  mBackUp0.timeStamp = mBackUpObject1.getString("ts");
				  }

				  if (mBackUpObject1.has("recs")) {
					  mBackUp0.recNum = mBackUpObject1.getString("recs");
				  }

				  mBackUpList[1] = mBackUp0;
			  }
			  if (listObj.has("2")) {
				  BackUp mBackUp0 = mUser.new BackUp();
				  JSONObject mBackUpObject1 = listObj.getJSONObject("2");
				  if (mBackUpObject1.has("fid")) {
					  mBackUp0.backupId = mBackUpObject1.getString("fid");
				  }

				  if (mBackUpObject1.has("ts")) {
					  mBackUp0.timeStamp = mBackUpObject1.getString("ts");
				  }

				  if (mBackUpObject1.has("recs")) {
					  mBackUp0.recNum = mBackUpObject1.getString("recs");
				  }

				  mBackUpList[2] = mBackUp0;
			  }
			  if (listObj.has("3")) {
				  BackUp mBackUp0 = mUser.new BackUp();
				  JSONObject mBackUpObject1 = listObj.getJSONObject("3");
				  if (mBackUpObject1.has("fid")) {
					  mBackUp0.backupId = mBackUpObject1.getString("fid");
				  }

				  if (mBackUpObject1.has("ts")) {
					  mBackUp0.timeStamp = mBackUpObject1.getString("ts");
				  }

				  if (mBackUpObject1.has("recs")) {
					  mBackUp0.recNum = mBackUpObject1.getString("recs");
				  }

				  mBackUpList[3] = mBackUp0;
			  }
			  if (listObj.has("4")) {
				  BackUp mBackUp0 = mUser.new BackUp();
				  JSONObject mBackUpObject1 = listObj.getJSONObject("4");
				  if (mBackUpObject1.has("fid")) {
					  mBackUp0.backupId = mBackUpObject1.getString("fid");
				  }

				  if (mBackUpObject1.has("ts")) {
					  mBackUp0.timeStamp = mBackUpObject1.getString("ts");
				  }

				  if (mBackUpObject1.has("recs")) {
					  mBackUp0.recNum = mBackUpObject1.getString("recs");
				  }

				  mBackUpList[4] = mBackUp0;
			  }

			  if (listObj.has("backups")) {
				  // A count that does not parse is skipped and the backup count stays unset.
				  try {
					  mUser.setBackupNum(Integer.parseInt(listObj.getString("backups")));
				  } catch (NumberFormatException e) {
					  e.printStackTrace();
				  }
			  }

			  if (listObj.has("lastBackupTime")) {
				  mUser.setLastBackupTime(listObj.getString("lastBackupTime"));
			  }

			  if (listObj.has("lockedFileId")) {
				  mUser.setLockedFile(listObj.getString("lockedFileId"));
			  }
			  // Reached only if everything above succeeded. A JSONException anywhere in bkupList
			  // leaves the backup list unset, though setters such as backup count that already ran
			  // keep their values.
			  mUser.setBackupList(mBackUpList);
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
	  }
	  
      if (mJsonObject.has("deleted")) {
    	  try {
    		  // A non-numeric value is ignored silently, leaving deleted unset.
    		  mUser.setmDeleted(Integer.valueOf(mJsonObject.getString("deleted")));
    	  } catch (NumberFormatException e) {
    	  } catch (JSONException e) {
    		  e.printStackTrace();
    	  }
      }           
      
    } catch (JSONException e) {
      // Only JSON errors are wrapped; the many guarded reads above never reach this point.
      throw new SplashIDException(e);
    }
    return mUser;
  }
}
