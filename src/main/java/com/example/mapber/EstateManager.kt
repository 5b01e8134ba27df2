/*
 * Keeps shared state in one Observable singleton: a user, the search query, coordinates and the
 * lookup lists that feed spinners. Screens read the region tree and price units through helpers
 * that turn Region nodes into SpinnerItem lists. refreshMenu and refreshSearch tell registered
 * observers which part to reload by passing REFRESH_MENU or REFRESH_SEARCH as the argument.
 */
package com.example.mapber

import com.example.mapber.models.Region
import com.example.mapber.models.SpinnerItem
import com.example.mapber.models.User
import java.util.Observable

object EstateManager : Observable() {

    const val REFRESH_MENU = 1

    const val REFRESH_SEARCH = 2

    var user: User? = null

    var searchQuery = ""

    val types: MutableList<SpinnerItem> = ArrayList<SpinnerItem>()

    val trades: MutableList<SpinnerItem> = ArrayList<SpinnerItem>()

    var latitude = ""
    var longitude = ""

    var leftMoney = 0L;

    val countries: MutableList<Region> = ArrayList<Region>() // exist all countries in world

    val houseDirections: MutableList<SpinnerItem> = ArrayList<SpinnerItem>()

    /**
     * Maps a trade id to its price units; LinkedHashMap keeps the insertion order.
     */
    val priceUnits: MutableMap<String, MutableList<SpinnerItem>> = LinkedHashMap()

    fun refreshMenu() {
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // object is marked changed.
        setChanged()
        notifyObservers(REFRESH_MENU)
    }

    fun refreshSearch() {

        setChanged()
        notifyObservers(REFRESH_SEARCH)
    }

    /**
     * Scans the countries for the first id match and returns that country's children; an unknown
     * id gives an empty list.
     */
    fun getCities(countryId: String): List<Region> {

        // all country in world
        for (country in countries) {

            if (country.id == countryId) {

                // find it
                return country.children
            } else continue
        }

        return emptyList()
    }

    // Find city
    fun getSpinnerCities(countryId: String): MutableList<SpinnerItem> {

        val result = ArrayList<SpinnerItem>()

        // all country in world
        for (country in countries) {

            if (country.id == countryId) {

                // find it
                for (j in 0 until country.children.size) {

                    val city = country.children[j]
                    result.add(SpinnerItem(city.id, city.name))
                }

                break
            } else continue
        }

        return result
    }

    // Find district
    fun getDistricts(countryId: String, cityId: String): List<Region> {

        // Goes through getCities, so an unknown country or an unknown city both give an empty
        // list; the break stops at the first matching city.
        var districts: List<Region> = emptyList()

        // find it
        val cities = getCities(countryId);

        // find it
        for (city in cities) {

            if (city.id == cityId) {

                districts = city.children
            } else continue

            break
        }

        return districts
    }

    // Find district
    fun getSpinnerDistrict(countryId: String, cityId: String): MutableList<SpinnerItem> {

        // Walks the same tree as getDistricts but builds a new mutable SpinnerItem list, stopping
        // at the first matching country and city.
        val result = ArrayList<SpinnerItem>()

        // all country in world
        for (country in countries) {

            if (country.id == countryId) {

                // find it
                for (city in country.children) {

                    // find it
                    if (city.id == cityId) {

                        // all district in city
                        for (district in city.children) {

                            result.add(SpinnerItem(district.id, district.name))

                        } // all district in city

                        break
                    } else continue

                } // all city in country

                break
            } else continue

        } // all country in world

        return result
    }

    fun getPriceUnits(tradeId: String): List<SpinnerItem> {

        // An unknown trade id gives an empty list rather than null.
        if (priceUnits.containsKey(tradeId)) {
            return priceUnits.get(tradeId)!!
        }

        return emptyList()
    }

    fun getSpinnerCountries(): MutableList<SpinnerItem> {

        val result = ArrayList<SpinnerItem>()

        for (country in countries) {

            result.add(SpinnerItem(country.id, country.name))
        }

        return result
    }

}
