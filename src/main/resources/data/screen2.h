2        
        
        
        
        
        
        
CCDCDCDD
