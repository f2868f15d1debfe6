/*
 * Gathers profile form fields by name into typed fields and reports whether any of them is set.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Profile data of a user, as the profile form carries it. Every value is null until the form
 * gives it.
 */
public class ContactInfo
{
  /** Field "birth_dayofmonth". */
  public String birthDay;

  /** Field "birth_month". */
  public String birthMonth;

  /** Field "birth_year". */
  public String birthYear;

  /** Field "gender". */
  public String gender;

  /** Field "country". */
  public String country;

  /** Field "region". */
  public String region;

  /** Field "locality". */
  public String locality;

  /** Field "nickname". */
  public String nickname;

  /** Field "status": the status text. */
  public String status;

  /** Field "description": the personal message (what presence carries as description). */
  public String description;

  /** The contact the profile belongs to, when it is not the own one. */
  public RosterItem rosterItem;

  /** Stores the value of the form field name; unknown fields are ignored. */
  public void put(String name, String value)
  {
    // A null name is ignored like an unknown field.
    if (name == null) {
      return;
    }
    // Names are matched exactly and case-sensitively; a null value stores null and clears any
    // earlier value.
    if (name.equals("birth_dayofmonth")) {
      birthDay = value;
    } else if (name.equals("birth_month")) {
      birthMonth = value;
    } else if (name.equals("birth_year")) {
      birthYear = value;
    } else if (name.equals("gender")) {
      gender = value;
    } else if (name.equals("country")) {
      country = value;
    } else if (name.equals("region")) {
      region = value;
    } else if (name.equals("locality")) {
      locality = value;
    } else if (name.equals("nickname")) {
      nickname = value;
    } else if (name.equals("status")) {
      status = value;
    } else if (name.equals("description")) {
      description = value;
    }
  }

  /** Whether no field has a value. */
  public boolean isEmpty()
  {
    // Only the ten form fields count, not rosterItem; an empty string counts as a value, so a form
    // whose status is "" is not empty.
    return birthDay == null && birthMonth == null && birthYear == null && gender == null
        && country == null && region == null && locality == null && nickname == null
        && status == null && description == null;
  }
}
