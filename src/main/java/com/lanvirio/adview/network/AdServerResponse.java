/*
 * Plain data holders mirror the ad server's JSON reply: JSONResponseAdServer carries the ad
 * content, status, type and an AdConfig, AdConfig nests an AdSize and an AdCloseType, and Track
 * carries the impression and click strings. Values pass through getters and setters with no checks
 * or defaults, and every field has an object type, so any key the reply leaves out stays null.
 * JSONUtility's own reply type reuses AdConfig and Track from here.
 */
package com.lanvirio.adview.network;

public class AdServerResponse {
	
	/* 
	 * Oggetto che rappresenta la struttura della risposta JSON
	 * del server pubblicitario
	 * La classe AdSize contiene la larghezza, la altezza e la scala della pubblicita'
	 * La classe AdCloseType contiene il tipo di chiusura della pubblicita' e il ritardo della pubblicita'
	 * */
	static class JSONResponseAdServer {
		String ad;
		String status;
		String type;
		AdConfig config;
		
		public String getAd() {
			return ad;
		}
		public String getStatus() {
			return status;
		}
		public String getType() {
			return type;
		}
		public AdConfig getConfig() {
			return config;
		}
		public void setAd(String ad) {
			this.ad = ad;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public void setType(String type) {
			this.type = type;
		}
		public void setConfig(AdConfig config) {
			this.config = config;
		}
	}
	


/**
 * Inner, not static, like AdConfig, AdSize and AdCloseType, so code creating one with new needs an
 * enclosing AdServerResponse instance; JSONUtility returns it through getTrack with both strings
 * unparsed.
 */
public class Track
{
	String impression;
	String click;
	public String getImpression() {
		return impression;
	}
	public void setImpression(String impression) {
		this.impression = impression;
	}
	public String getClick() {
		return click;
	}
	public void setClick(String click) {
		this.click = click;
	}
	
}


	/**
	 * Placement settings for one ad; position, alignment and bannersize are free strings that
	 * nothing in this class compares or parses.
	 */
	public class AdConfig
	{
		String position;
		String alignment;
		AdSize size;
		AdCloseType close;
		String publisherid;
		String bannersize;
        
        // Returns the publisher id
		public String getPublisherid() {
			return publisherid;
		}

        // Sets the publisher id
		public void setPublisherid(String publisherid) {
			this.publisherid = publisherid;
		}

        // Returns the banner size ID
		public String getBannersize() {
			return bannersize;
		}

        // Sets the banner size ID
		public void setBannersize(String bannersize) {
			this.bannersize = bannersize;
		}

		public String getPosition() {
            return position;
        }
		public String getAlignment() {
            return alignment;
        }
        public AdSize getSize() {
            return size;
        }
        public AdCloseType getClose() {
            return close;
        }
        public void setPosition(String pos) {
            position = pos;
        }
        public void setAlignment(String align) {
            alignment = align;
        }
        public void setSize(AdSize size) {
            this.size = size;
        }        
		public void setClose(AdCloseType close) {
			this.close = close;
		}
	}
	
	public class AdSize
	{
		/**
		 * Boxed Floats, so a missing width, height or scale is null rather than 0 and must be
		 * checked before unboxing; no unit or range is enforced here.
		 */
		public Float width;
        public Float height;
        public Float scale;        
    	public Float getScale() {
			return scale;
		}

		public void setScale(Float scale) {
			this.scale = scale;
		}

		public Float getWidth() {
            return width;
        }
        public Float getHeight() {
            return height;
        }
        public void setWidth(Float width) {
            this.width = width;
        }
        public void setHeight(Float height) {
            this.height = height;
        }
	}
	
	/**
	 * delay is a Float and autoCloseTime a Long, both null when the reply leaves them out; this
	 * class sets no unit or default for either.
	 */
	public class AdCloseType 
	{
		String type;
		Float delay;
		Long autoCloseTime;
		
		public Long getAutoCloseTime() {
			return autoCloseTime;
		}
		public void setAutoCloseTime(Long autoCloseTime) {
			this.autoCloseTime = autoCloseTime;
		}
		
		public String getType() {
            return type;
        }
        public Float getDelay() {
            return delay;
        }
        public void setType(String type) {
            this.type = type;
        }
        public void setDelay(Float delay) {
            this.delay = delay;
        }
	}
	

}
